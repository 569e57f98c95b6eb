package com.dordaren.msmconectado.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordaren.msmconectado.R;

import java.util.HashMap;

/**
 * Order matters here. Disabled styling comes first, a selected date then overrides the background
 * and text color, and the plain background applies only when neither matched.
 */
public class CalendarCellAdapter extends com.roomorama.caldroid.b_2 {

	public CalendarCellAdapter(Context context, int month, int year,
			HashMap<String, Object> caldroidData,
			HashMap<String, Object> extraData) {
		super(context, month, year, caldroidData, extraData);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) m
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View cellView = convertView;

		// For reuse
		if (convertView == null) {
			cellView = inflater.inflate(R.layout.custom_cell, null);
		}

		// Setting a background drawable can replace a view's padding, so the padding is saved here
		// and put back after the backgrounds are chosen.
		int topPadding = cellView.getPaddingTop();
		int leftPadding = cellView.getPaddingLeft();
		int bottomPadding = cellView.getPaddingBottom();
		int rightPadding = cellView.getPaddingRight();

		TextView tv1 = (TextView) cellView.findViewById(R.id.tv1);
		
		tv1.setTextColor(Color.BLACK);

		// Get all the dates
		d.a.a_2 cellDate = j.get(position);

		Resources resources = m.getResources();
		boolean shouldResetDiabledView = false;
		boolean shouldResetSelectedView = false;

		// Check disabled dates
		if ((r != null && cellDate.G(r))
				|| (s != null && cellDate.B(s))
				|| (n != null && n.indexOf(cellDate) != -1)) {
			tv1.setTextColor(com.roomorama.caldroid.a_2.a1);

			// Set custom disabled cell background, or fall back to default
			int customDisabledCellBgResId = com.roomorama.caldroid.a_2.Z0;
			// -1 means no custom resource was given, and the built-in drawable is used instead.
			if (customDisabledCellBgResId == -1) {
				cellView.setBackgroundResource(R.drawable.custom_disabled_cell);
			} else {
				cellView.setBackgroundResource(customDisabledCellBgResId);
			}

			// A disabled date that equals c() gets the gray red-bordered background instead.
			if (cellDate.equals(c())) {
				cellView.setBackgroundResource(R.drawable.red_border_gray_bg);
			}

		} else {
			shouldResetDiabledView = true;
		}

		// Check selected dates
		if (o != null && o.indexOf(cellDate) != -1) {
			int custonSelectedCellBgResId = com.roomorama.caldroid.a_2.X0;
			if (custonSelectedCellBgResId != -1) {
				cellView.setBackgroundResource(custonSelectedCellBgResId);
			} else {
				cellView.setBackgroundColor(resources
						.getColor(R.color.caldroid_sky_blue));
			}
			// Custom text color for selected dates
				tv1.setTextColor(com.roomorama.caldroid.a_2.Y0);
		} else {
			shouldResetSelectedView = true;
		}

		if (shouldResetDiabledView && shouldResetSelectedView) {
			// Customize for today
			if (cellDate.equals(c())) {
				cellView.setBackgroundResource(R.drawable.red_border);
			} else {
				cellView.setBackgroundResource(R.drawable.cell_bg);
			}
		}
		
		
		// Set text
		tv1.setText("" + cellDate.p());

		// Restore the original padding
		cellView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
		g(cellDate, cellView,
				tv1);

		// Set color of the dates in previous / next month
		if (cellDate.t().intValue() != k) {
			tv1.setTextColor(resources
					.getColor(R.color.default_gray));
			cellView.setBackgroundColor(resources
					.getColor(R.color.background));
		}

		return cellView;
	}
}
