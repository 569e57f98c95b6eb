/*
 * Makes the Caldroid calendar build each month's date grid with CalendarCellAdapter, passing it
 * the month, year, Caldroid data and extraData.
 */
package com.dordaren.msmconectado.descubrir;

import com.dordaren.msmconectado.adapters.CalendarCellAdapter;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

public class DescubrirCalendarFragment extends CaldroidFragment {

	@Override
	public CaldroidGridAdapter getNewDatesGridAdapter(final int month, final int year) {
		return new CalendarCellAdapter(getActivity(), month, year, getCaldroidData(), extraData);
	}
	
}
