/*
 * Binds a list of Claim objects to rows of the row_reclamo layout. getView inflates a row only
 * when no recycled view is offered, stores the row's icon and two text views in a
 * ReclamoViewHolder kept in the row's tag, and reads that holder back on later calls. Each row
 * shows a status icon, the category and reason joined by " - ", and the internal number.
 */
package com.dordaren.msmconectado.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.model.Claim;

import java.util.ArrayList;

public class ReclamoAdapter extends ArrayAdapter<Claim> {
    private Context context;
    private ArrayList<Claim> reclamos;

	public ReclamoAdapter(Context context, ArrayList<Claim> reclamos) {
		super(context, R.layout.row_reclamo, reclamos);
		this.context = context;
		this.reclamos = reclamos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ReclamoViewHolder holder = null;

		if(row == null) {
			LayoutInflater inflater = LayoutInflater.from(this.context);
			row = inflater.inflate(R.layout.row_reclamo, parent, false);

			holder = new ReclamoViewHolder();
			holder.icon = (ImageView) row.findViewById(R.id.icono_estado);
			holder.motivo = (TextView) row.findViewById(R.id.motivo);
			holder.numero = (TextView) row.findViewById(R.id.numero);
			
			row.setTag(holder);
		}
		else {
			holder = (ReclamoViewHolder) row.getTag();
		}
		
		Drawable iconReclamo = null;
		// The status match ignores case and looks for a substring. "PENDIENTE" picks the
		// in-process icon, and any status containing "rechaz" picks the rejected icon. Every other
		// status, including an unrecognised one, falls through to the resolved icon.
		if(this.reclamos.get(position).getStatus().toLowerCase().contains("pendiente")) {
			iconReclamo = this.context.getResources().getDrawable(R.drawable.ic_hacer_reclamos_en_proceso_small);
		}
		else if(this.reclamos.get(position).getStatus().toLowerCase().contains("rechaz")) {
			iconReclamo = this.context.getResources().getDrawable(R.drawable.ic_hacer_reclamos_rechazado);
		}
		else {
			iconReclamo = this.context.getResources().getDrawable(R.drawable.ic_hacer_reclamos_resuelto_small);
		}
		
		holder.icon.setImageDrawable(iconReclamo);
		holder.motivo.setText(this.reclamos.get(position).getCategory() + " - " + this.reclamos.get(position).getReason());
		holder.numero.setText(this.reclamos.get(position).getInternalNumber());
		
		return row;
	}

	static class ReclamoViewHolder {
		public ImageView icon;
		public TextView numero, motivo;
	}
}
