/*
 * A card bound to the service inner layout that shows a title and a summary line in its titulo and
 * bajada text views; both strings are fixed at construction.
 */
package com.dordaren.msmconectado.hacer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordaren.msmconectado.R;

import it.gmariotti.cardslib.library.internal.Card;

/**
 * Card de un servicio con título y bajada.
 */
public class ServiceCard extends Card {

	private String title;
	private String subtitle;

	private ServiceCard(Context context) {
		super(context, R.layout.main_content_inner_layout_servicio);
	}

	public ServiceCard(Context context, String title, String subtitle) {
		this(context);

		this.title = title;
		this.subtitle = subtitle;
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		((TextView) view.findViewById(R.id.titulo)).setText(title);
		((TextView) view.findViewById(R.id.bajada)).setText(subtitle);
	}

	/**
	 * Overrides the library accessor so that getTitle returns the title passed to the constructor.
	 */
	@Override
	public String getTitle() {
		return title;
	}
}
