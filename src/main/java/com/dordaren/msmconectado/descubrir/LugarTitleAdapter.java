package com.dordaren.msmconectado.descubrir;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordaren.msmconectado.R;

import e.a.a.a.a.a_2;

/**
 * Holds one place title for the main_content_inner_layout_lugar layout.
 */
class LugarTitleAdapter extends a_2 {
	private String title;
	
	public LugarTitleAdapter(Context context, String title) {
		this(context);
		this.title = title;
	}
	
	private LugarTitleAdapter(Context context) {
		super(context, R.layout.main_content_inner_layout_lugar);
	}
	
	@Override
	public void R(ViewGroup parent, View view) {
		((TextView) view.findViewById(R.id.titulo)).setText(title);
	}
	
	@Override
	public String f() {
		return title;
	}
	
}
