/*
 * Shows a list of OfficeLocation entries, one row each, with the name and the address each
 * preceded by a bold label rendered through Html.fromHtml. A TextPairHolder is stored as the row's
 * tag, so the findViewById lookups run only when a row is first inflated.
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
import com.dordaren.msmconectado.model.OfficeLocation;

import java.util.List;

public class ComercioAdapter extends BaseAdapter {

	private Context context;
	private List<OfficeLocation> comercios;

	public ComercioAdapter(Context context, List<OfficeLocation> comercios) {
		this.context = context;
		this.comercios = comercios;
	}

	@Override
	public int getCount() {
		// Counts the list passed to the constructor, which is kept by reference, so later changes
		// to that list show here.
		return comercios.size();
	}

	@Override
	public Object getItem(int position) {
		return comercios.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		TextPairHolder viewHolder;
		if (rowView == null) {

			// The cast requires the constructor's context to be an Activity. Any other Context
			// throws ClassCastException on the first inflation.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			rowView = inflater.inflate(R.layout.list_comercio, parent, false);

			viewHolder = new TextPairHolder();
			viewHolder.primary = (TextView) rowView.findViewById(R.id.nombre);
			viewHolder.secondary = (TextView) rowView
					.findViewById(R.id.direccion);
			rowView.setTag(viewHolder);

		} else {
			viewHolder = (TextPairHolder) rowView.getTag();
		}
		OfficeLocation comercio = this.comercios.get(position);
		// A null entry skips the text update, so a recycled row keeps the text it last showed.
		if (comercio != null) {
			viewHolder.primary.setText(Html.fromHtml("<b>" + "Nombre : "
					+ "</b>" + comercio.getName()));
			viewHolder.secondary.setText(Html.fromHtml("<b>" + "Dirección : "
					+ "</b>" + comercio.getAddress()));
		}

		return rowView;
	}
}
