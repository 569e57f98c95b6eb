/*
 * Backs a navigation drawer list with two kinds of row: options with an icon and a label, and
 * headers with a label only. addHeader records the header's index in headerPositions, and
 * getItemViewType reads that back so the ListView recycles each kind separately and getView
 * inflates the matching layout. Each add call notifies the list, and both kinds use the item's
 * active flag to choose the row background.
 */
package com.dordaren.msmconectado.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.model.Option;

import java.util.ArrayList;
import java.util.TreeSet;

public class DrawerMenuAdapter extends BaseAdapter {

	private ArrayList<Option> items = new ArrayList<Option>();
	/**
	 * Indices into items that are headers. They stay valid because the code here only appends to
	 * items and never removes or reorders them.
	 */
	private TreeSet<Integer> headerPositions = new TreeSet<Integer>(); 

	private Context context;
	private LayoutInflater inflater;

	static class DrawerViewHolder {
		public ImageView icon;
		public TextView title;
	}

	public DrawerMenuAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void addItem(final Option item) {
		items.add(item);
		this.notifyDataSetChanged();
	}
	
	public void addHeader(final Option header) {
		items.add(header);
		// The header was just appended, so its index is size minus one. For example, a header
		// added after three options is stored as position 3.
		this.headerPositions.add(items.size()-1);
		this.notifyDataSetChanged();
	}

	public Option getItem(int position) {
		return items.get(position);
	}

	public int getCount() {
		return items.size();
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// 1 marks a header and 0 an option. Both values must stay below the 2 returned by
		// getViewTypeCount.
		return headerPositions.contains(position) ? 1 : 0;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}	
		
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		DrawerViewHolder viewHolder;
		int type = getItemViewType(position);
		
		if (rowView == null) {
			viewHolder = new DrawerViewHolder();
			// Because the two view types are recycled separately, a reused view always has the
			// layout for its type. Header holders have no icon, so the icon is touched only for
			// type 0.
			switch (type) {
				case 0:
					rowView = inflater.inflate(R.layout.drawer_list_item, parent, false);
					viewHolder.icon = (ImageView) rowView.findViewById(R.id.icono);
					viewHolder.title = (TextView) rowView.findViewById(R.id.titulo);
					break;
				case 1:
					rowView = inflater.inflate(R.layout.drawer_list_header, parent, false);
					viewHolder.title = (TextView) rowView.findViewById(R.id.titulo);
					break;				
			}
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (DrawerViewHolder) rowView.getTag();
		}
		
		switch (type) {
		case 0:
		    // getIcon must return a drawable resource id, since getDrawable throws when the id
		    // does not resolve.
		    Drawable image = context.getResources().getDrawable(items.get(position).getIcon());		    
			viewHolder.icon.setImageDrawable(image);
			viewHolder.title.setText(items.get(position).getLabel());
			break;
		case 1:
			viewHolder.title.setText(items.get(position).getLabel());
			break;
		}

		// Active items get a transparent background and inactive ones dark gray. It is set on
		// every bind so a recycled row does not keep the previous item's color.
		rowView.setBackgroundResource((getItem(position).getActive()) ? R.color.transparent : R.color.second_dark_gray);
		
		return rowView;
	}

}
