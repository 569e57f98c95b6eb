/*
 * Lists events held as JSONObjects. Each row shows a date from custom_fields.fecha_inicio_evento,
 * a title from post_title and an excerpt from custom_fields.descripcion_evento. The title and
 * excerpt have their HTML stripped and are cut to 45 characters plus an ellipsis. A JSON error
 * stops the remaining fields from being filled, and a date that fails to parse leaves the date
 * view as it was.
 */
package com.dordaren.msmconectado.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dordaren.msmconectado.R;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EventoAdapter extends ArrayAdapter<JSONObject> {

	private ArrayList<JSONObject> events;
	private Context context;

	public EventoAdapter(Context context, ArrayList<JSONObject> events) {
		super(context, R.layout.row_evento, events);
		this.context = context;
		this.events = events;
	}

	static class EventoViewHolder {
		public TextView title;
		public TextView excerpt;
		public TextView date;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		EventoViewHolder viewHolder;
		if (rowView == null) {

			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.row_evento, parent, false);
			viewHolder = new EventoViewHolder();

			viewHolder.title = (TextView) rowView.findViewById(R.id.titulo);
			viewHolder.excerpt = (TextView) rowView.findViewById(R.id.excerpt);
			viewHolder.date = (TextView) rowView.findViewById(R.id.fecha);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (EventoViewHolder) rowView.getTag();
		}

		try {
			// The source date is read as yyyy-MM-dd and shown as the two-digit day, a line break
			// and the short month name, formatted in the device's default locale.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date();
			
			try {
				date = format.parse((events.get(position).getJSONObject("custom_fields").getString("fecha_inicio_evento")));
				format = new SimpleDateFormat("dd \n MMM");
				viewHolder.date.setText(format.format(date));

			} catch (ParseException e1) {
				e1.printStackTrace();
			}

	        String text = new String(events.get(position).getString("post_title").getBytes(),
	                "UTF-8");
	        viewHolder.title.setText(events.get(position).getString("post_title"));    

	        // Length is measured after the HTML is stripped, so markup does not count. A stripped
	        // title of 60 characters shows its first 45 characters followed by " ...".
	        if(Html.fromHtml(text).toString().length() > 45)
	        	viewHolder.title.setText(Html.fromHtml(text).toString().substring(0, 45) + " ...");
	        else
	        	viewHolder.title.setText(Html.fromHtml(text).toString());

	        text = new String(events.get(position).getJSONObject("custom_fields").getString("descripcion_evento").getBytes(),
	                "UTF-8");
	        viewHolder.excerpt.setText(events.get(position).getJSONObject("custom_fields").getString("descripcion_evento"));    

	        // The description gets the same 45-character cut as the title.
	        if(Html.fromHtml(text).toString().length() > 45)
	        	viewHolder.excerpt.setText(Html.fromHtml(text).toString().substring(0, 45) + " ...");
	        else
	        	viewHolder.excerpt.setText(Html.fromHtml(text).toString());

		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return rowView;
	}

}
