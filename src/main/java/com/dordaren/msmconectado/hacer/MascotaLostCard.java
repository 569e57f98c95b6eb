/*
 * Turns one lost-pet JSON post into a card-library card that shows a shortened title, a species
 * line and an address. The constructor parses everything once. setupInnerViewElements, which the
 * library calls when the inner layout is bound, only copies the stored strings into three text
 * views.
 */
package com.dordaren.msmconectado.hacer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.StringUtils;

import it.gmariotti.cardslib.library.internal.Card;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card de una mascota: título, especie y dirección.
 */
class MascotaLostCard extends Card {
	
	private String title;
	private String subtitle;
	private String address;

	private MascotaLostCard(Context context) {
		super(context, R.layout.mascotas_inner_layout);
	}

	public MascotaLostCard(Context context, JSONObject mascotaPerdida) {
		this(context);

		try {
			String title = mascotaPerdida.getString("title");
			title = StringUtils.truncateWords(title, 40);

			String address = mascotaPerdida.getJSONObject("custom_fields").getJSONObject("ubicacion").getString("address");
			// Removes that exact trailing region text; addresses without it pass through
			// unchanged.
			address = address.replace(", Buenos Aires, Argentina", "");

			String subtitle = mascotaPerdida.getJSONObject("custom_fields").getString("especie");

			String perdida = mascotaPerdida.getJSONObject("custom_fields").getString("perdida");
			// Joins the species and the perdida field; for example "Perro" and "Sí" give "Perro -
			// Sí".
			subtitle = subtitle + " - " + perdida;

			// The fields are set only after every read succeeds, so a missing key leaves all three
			// null and the views show empty text.
			this.title = title;
			this.address = address;
			this.subtitle = subtitle;

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		((TextView) view.findViewById(R.id.titulo)).setText(title);
		((TextView) view.findViewById(R.id.subtitulo)).setText(subtitle);
		((TextView) view.findViewById(R.id.direccion)).setText(address);
	}
}
