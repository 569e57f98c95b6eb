/*
 * Renders Notice items into row_tip rows, with the same tips icon on every row and the notice
 * title beside it. A row is inflated only when convertView is null. Its icon and title views are
 * then cached in a TipViewHolder stored in the row's tag, so recycled rows skip the lookups.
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
import com.dordaren.msmconectado.model.Notice;

import java.util.ArrayList;

public class TipAdapter extends ArrayAdapter<Notice> {
    private Context context;
    private ArrayList<Notice> tips;

	public TipAdapter(Context context, ArrayList<Notice> tips) {
		super(context, R.layout.row_tip, tips);
		this.context = context;
		this.tips = tips;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		TipViewHolder holder = null;

		if(row == null) {
			LayoutInflater inflater = LayoutInflater.from(this.context);
			row = inflater.inflate(R.layout.row_tip, parent, false);

			holder = new TipViewHolder();
			holder.icon = (ImageView) row.findViewById(R.id.icon);
			holder.title = (TextView) row.findViewById(R.id.title);
			
			row.setTag(holder);
		}
		else {
			holder = (TipViewHolder) row.getTag();
		}
		
		// The drawable does not depend on the item, so only the title changes from row to row.
		Drawable iconDrawable = this.context.getResources().getDrawable(R.drawable.ic_hacer_sm_consciente_tips);
		
		holder.icon.setImageDrawable(iconDrawable);
		holder.title.setText(this.tips.get(position).getTitle());
		
		return row;
	}

	static class TipViewHolder {
		public ImageView icon;
		public TextView title;
	}
}
