/*
 * A card header bound to the second-level header layout that shows one label, given at
 * construction, in its headerCard text view. The private constructor keeps the layout fixed, so
 * outside callers must supply a label.
 */
package com.dordaren.msmconectado.hacer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordaren.msmconectado.R;

import it.gmariotti.cardslib.library.internal.CardHeader;

/**
 * Header de segundo nivel que muestra un título.
 */
public class SecondLevelHeaderCard extends CardHeader {

	private String headerTitle;
	
	private SecondLevelHeaderCard(Context context) {
		super(context, R.layout.header_layout_second_level);
	}

	public SecondLevelHeaderCard(Context context, String headerLabel){
		this(context);
		
		this.headerTitle = headerLabel;
	}
	
	
	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		((TextView) view.findViewById(R.id.headerCard)).setText(headerTitle);
	}
	
}
