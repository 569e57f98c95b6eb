/*
 * Renders Procedure items as row_tramite rows, each with the same procedures-guide icon and the
 * procedure's title. A row is inflated, and its icono_tramite and titulo views looked up, only
 * when convertView is null. After that, the TramiteViewHolder stored in the row's tag is reused.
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
import com.dordaren.msmconectado.model.Procedure;

import java.util.ArrayList;

public class TramiteAdapter2 extends ArrayAdapter<Procedure> {
    private Context context;
    private ArrayList<Procedure> tramites;

	public TramiteAdapter2(Context context, ArrayList<Procedure> tramites) {
		super(context, R.layout.row_tramite, tramites);
		this.context = context;
		this.tramites = tramites;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		TramiteViewHolder holder = null;

		if(row == null) {
			LayoutInflater inflater = LayoutInflater.from(this.context);
			row = inflater.inflate(R.layout.row_tramite, parent, false);

			holder = new TramiteViewHolder();
			holder.icon = (ImageView) row.findViewById(R.id.icono_tramite);
			holder.title = (TextView) row.findViewById(R.id.titulo);
			
			row.setTag(holder);
		}
		else {
			holder = (TramiteViewHolder) row.getTag();
		}
		
		// The icon is set on every call, recycled rows included, even though it never varies with
		// position.
		Drawable iconTramite = this.context.getResources().getDrawable(R.drawable.ic_hacer_servicios_guia_de_tramites);
		
		holder.icon.setImageDrawable(iconTramite);
		holder.title.setText(this.tramites.get(position).getTitle());
		
		return row;
	}

	static class TramiteViewHolder {
		public ImageView icon;
		public TextView title;
	}
}
