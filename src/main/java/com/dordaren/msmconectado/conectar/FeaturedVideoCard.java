/*
 * A cardslib card for the featured video, built on main_content_inner_layout_videos_destacados. It
 * holds a title and an excerpt and writes them into the titulo and bajada views when the library
 * sets up the card's inner views.
 */
package com.dordaren.msmconectado.conectar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordaren.msmconectado.R;

import it.gmariotti.cardslib.library.internal.Card;

class FeaturedVideoCard extends Card {
	private String title;
	private String excerpt;
	
	/**
	 * Private, so a card can only be built through the constructor that also takes its text.
	 */
	private FeaturedVideoCard(Context context) {
		super(context, R.layout.main_content_inner_layout_videos_destacados);		
	}
	
	public FeaturedVideoCard(Context context, String title, String excerpt) {
		this(context);
		this.title = title;
		this.excerpt = excerpt;
	}	
	
	@Override
	 public void setupInnerViewElements(ViewGroup view, View v) {
		
		TextView titulo = (TextView) v.findViewById(R.id.titulo);
		titulo.setText(title);
		
		TextView bajada = (TextView) v.findViewById(R.id.bajada);
		bajada.setText(excerpt);
			
	}		
	
	@Override
	public String getTitle(){
		return title;
	}
}
