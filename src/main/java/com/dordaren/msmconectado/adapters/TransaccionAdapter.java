/*
 * Feeds a List of Transaction objects into list_transaccion rows by implementing BaseAdapter
 * directly. The count, item and id come straight from the list, and the id is simply the position.
 * getView caches five text views in a TransaccionViewHolder on the row's tag. It fills each view
 * with a bold label plus a transaction field, rendered through Html.fromHtml.
 */
package com.dordaren.msmconectado.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.model.Transaction;

import java.util.List;

public class TransaccionAdapter extends BaseAdapter {
    private Context context;
    private List<Transaction> transacciones;

	public TransaccionAdapter(Context context, List<Transaction> transacciones) {
		this.context = context;
		this.transacciones = transacciones;
	}

	@Override
	public int getCount() {
		return this.transacciones.size();
	}

	@Override
	public Object getItem(int position) {
		return this.transacciones.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		TransaccionViewHolder viewHolder;
		
		if(row == null) {
			// The context is cast to Activity to reach its inflater, so the adapter must be built
			// with an Activity; any other Context throws ClassCastException here.
			LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
			row = inflater.inflate(R.layout.list_transaccion, parent, false);
			
			viewHolder = new TransaccionViewHolder();
			viewHolder.numeroControl = (TextView) row.findViewById(R.id.numero_control);
			viewHolder.matricula = (TextView) row.findViewById(R.id.matricula);
			viewHolder.monto = (TextView) row.findViewById(R.id.monto);
			viewHolder.descripcion = (TextView) row.findViewById(R.id.descripcion);
			viewHolder.operaciones = (TextView) row.findViewById(R.id.operaciones);
			
			row.setTag(viewHolder);
		}
		else {
			viewHolder = (TransaccionViewHolder) row.getTag();
        }
		
		Transaction transaccion = this.transacciones.get(position);
		
		// A null entry leaves the texts untouched, so a recycled row keeps whatever the previous
		// item wrote.
		if(transaccion != null) {
			viewHolder.numeroControl.setText(Html.fromHtml("<b>Nro. Control : </b>" + transaccion.getCode()));
			viewHolder.matricula.setText(Html.fromHtml("<b>Matr\u00edcula : </b>" + transaccion.getRegistration()));
			viewHolder.monto.setText(Html.fromHtml("<b>Monto : </b>" + transaccion.getAmount()));
			viewHolder.descripcion.setText(Html.fromHtml("<b>Descripci\u00f3n : </b>" + transaccion.getLabel()));
			// The operations text already arrives as HTML from the Transaction, so no label is
			// added.
			viewHolder.operaciones.setText(Html.fromHtml(transaccion.buildOperationsHtml()));
		}

		return row;
	}
}
