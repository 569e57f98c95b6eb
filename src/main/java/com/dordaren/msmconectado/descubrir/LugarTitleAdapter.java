/*
 * A card that shows one title string in the titulo TextView of the main_content_inner_layout_lugar
 * layout, and returns that same string from getTitle.
 */
package com.dordaren.msmconectado.descubrir;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordaren.msmconectado.R;

import it.gmariotti.cardslib.library.internal.Card;

class LugarTitleAdapter extends Card {
	private String title;
	
	/**
	 * Chains to the private constructor, which binds the inner layout, and then stores the title.
	 */
	public LugarTitleAdapter(Context context, String title) {
		this(context);
		this.title = title;
	}
	
	private LugarTitleAdapter(Context context) {
		super(context, R.layout.main_content_inner_layout_lugar);
	}
	
	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		((TextView) view.findViewById(R.id.titulo)).setText(title);
	}
	
	@Override
	public String getTitle() {
		return title;
	}
	
}
