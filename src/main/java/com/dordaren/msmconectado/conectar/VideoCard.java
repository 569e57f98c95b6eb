/*
 * VideosActivity uses this card for each video other than the featured one. The public constructor
 * chains to the private one, which binds the layout.
 */
package com.dordaren.msmconectado.conectar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordaren.msmconectado.R;

import it.gmariotti.cardslib.library.internal.Card;

/**
 * List card for one video. It puts the title into titulo and the excerpt into bajada of
 * main_content_inner_layout_videos.
 */
class VideoCard extends Card {
	private String title;
	private String excerpt;
	
	private VideoCard(Context context) {
		super(context, R.layout.main_content_inner_layout_videos);		
	}
	
	public VideoCard(Context context, String title, String excerpt) {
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
	
	/**
	 * Returns the stored title, in place of the title field the card library keeps itself.
	 */
	@Override
	public String getTitle(){
		return title;
	}
}
