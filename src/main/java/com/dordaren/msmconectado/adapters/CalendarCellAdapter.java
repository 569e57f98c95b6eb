/*
 * Builds each day cell of a Caldroid month grid, inflating custom_cell only when there is no view
 * to reuse, then applying styles in a fixed order. Disabled styling goes first, then selected
 * styling, then the plain or today background, which is used only when the date is neither
 * disabled nor selected. After setCustomResources, any date outside the displayed month is
 * repainted gray, so inside getView that rule is applied last. The date list, limits, disabled and
 * selected dates and the month all come from the CaldroidGridAdapter superclass.
 */
package com.dordaren.msmconectado.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordaren.msmconectado.R;

import java.util.Map;

import hirondelle.date4j.DateTime;

public class CalendarCellAdapter extends com.roomorama.caldroid.CaldroidGridAdapter {

	public CalendarCellAdapter(Context context, int month, int year,
			Map<String, Object> caldroidData,
			Map<String, Object> extraData) {
		super(context, month, year, caldroidData, extraData);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View cellView = convertView;

		// For reuse
		if (convertView == null) {
			cellView = inflater.inflate(R.layout.custom_cell, null);
		}

		// Read before any background is set, because setting a background drawable can replace the
		// view's padding with the drawable's own padding. The restore near the end relies on these
		// values.
		int topPadding = cellView.getPaddingTop();
		int leftPadding = cellView.getPaddingLeft();
		int bottomPadding = cellView.getPaddingBottom();
		int rightPadding = cellView.getPaddingRight();

		TextView tv1 = (TextView) cellView.findViewById(R.id.tv1);
		
		// Reset on every bind, because a recycled cell may still carry the disabled or gray text
		// color from the date it showed before.
		tv1.setTextColor(Color.BLACK);

		// Get all the dates
		DateTime cellDate = datetimeList.get(position);

		Resources resources = context.getResources();
		// Each flag records that one styling step did not apply. The default background is set
		// only when both are true, so it never overwrites disabled or selected styling.
		boolean shouldResetDiabledView = false;
		boolean shouldResetSelectedView = false;

		// Check disabled dates
		if ((minDateTime != null && cellDate.lt(minDateTime))
				|| (maxDateTime != null && cellDate.gt(maxDateTime))
				|| (disableDates != null && disableDates.indexOf(cellDate) != -1)) {
			tv1.setTextColor(com.roomorama.caldroid.CaldroidFragment.disabledTextColor);

			// Set custom disabled cell background, or fall back to default
			int customDisabledCellBgResId = com.roomorama.caldroid.CaldroidFragment.disabledBackgroundDrawable;
			// -1 means CaldroidFragment has no custom disabled background, so the drawable bundled
			// with the app is used instead.
			if (customDisabledCellBgResId == -1) {
				cellView.setBackgroundResource(R.drawable.custom_disabled_cell);
			} else {
				cellView.setBackgroundResource(customDisabledCellBgResId);
			}

			// A disabled date that equals getToday() gets the gray red-bordered background instead.
			if (cellDate.equals(getToday())) {
				cellView.setBackgroundResource(R.drawable.red_border_gray_bg);
			}

		} else {
			shouldResetDiabledView = true;
		}

		// Check selected dates
		if (selectedDates != null && selectedDates.indexOf(cellDate) != -1) {
			int custonSelectedCellBgResId = -1;
			if (custonSelectedCellBgResId != -1) {
				cellView.setBackgroundResource(custonSelectedCellBgResId);
			} else {
				cellView.setBackgroundColor(resources
						.getColor(R.color.caldroid_sky_blue));
			}
			// Custom text color for selected dates
				tv1.setTextColor(Color.BLACK);
		} else {
			shouldResetSelectedView = true;
		}

		// For example, today's date that is neither disabled nor selected gets red_border, while a
		// selected date keeps its sky blue color and skips this block.
		if (shouldResetDiabledView && shouldResetSelectedView) {
			// Customize for today
			if (cellDate.equals(getToday())) {
				cellView.setBackgroundResource(R.drawable.red_border);
			} else {
				cellView.setBackgroundResource(R.drawable.cell_bg);
			}
		}
		
		
		// Set text
		tv1.setText("" + cellDate.getDay());

		// Restore the original padding
		cellView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
		// Runs after the built-in styling, so anything it sets can still be overridden by the
		// out-of-month rule below it.
		setCustomResources(cellDate, cellView,
				tv1);

		// Set color of the dates in previous / next month
		if (cellDate.getMonth().intValue() != month) {
			tv1.setTextColor(resources
					.getColor(R.color.default_gray));
			cellView.setBackgroundColor(resources
					.getColor(R.color.background));
		}

		return cellView;
	}
}
