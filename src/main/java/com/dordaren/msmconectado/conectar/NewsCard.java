/*
 * A cardslib card for a news item on main_content_inner_layout. When the library sets up the
 * card's inner views, it fills the noticia view with the title and excerpt2 with the excerpt.
 */
package com.dordaren.msmconectado.conectar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordaren.msmconectado.R;

import it.gmariotti.cardslib.library.internal.Card;

public class NewsCard extends Card {

	private String title;
	private String excerpt;
	
	/**
	 * Private, so cards are made only through the constructor that takes their text.
	 */
	private NewsCard(Context context) {
		super(context, R.layout.main_content_inner_layout);		
	}
	
	public NewsCard(Context context, String title, String excerpt) {
		this(context);
		this.title = title;
		this.excerpt = excerpt;
	}	
	
	@Override
	 public void setupInnerViewElements(ViewGroup view, View v) {
		
		TextView noticia = (TextView) v.findViewById(R.id.noticia);
		noticia.setText(title);
		
		TextView excerpt2 = (TextView) v.findViewById(R.id.excerpt2);
		excerpt2.setText(excerpt);
			
	}

}
