/*
 * Feeds an expandable list in which each group is a question string and its children are the
 * answer strings stored in the answers map under that question. The questions list sets the group
 * order, and answers are looked up by question text, so every question must be a key in the map or
 * the child methods throw NullPointerException. Group rows show the question in bold, and child
 * rows render each answer as HTML in a WebView.
 */
package com.dordaren.msmconectado.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dordaren.msmconectado.R;

import java.util.List;
import java.util.Map;

public class TramiteAdapter extends BaseExpandableListAdapter {

	private Activity activity;
	private Map<String, List<String>> answers;
	private List<String> questions;

	public TramiteAdapter(Activity activity, List<String> questions,
			Map<String, List<String>> answers) {
		this.activity = activity;
		this.answers = answers;
		this.questions = questions;
	}

	public Object getChild(int groupPosition, int childPosition) {
		// Resolves the group's question first, then indexes into that question's answer list.
		return answers.get(questions.get(groupPosition)).get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final String answer = (String) getChild(groupPosition, childPosition);
		LayoutInflater inflater = activity.getLayoutInflater() ;

		if (convertView == null) {			
			// Inflated without a parent, so the layout params on the root of
			// respuesta_tramite_item are not applied.
			convertView = inflater.inflate(R.layout.respuesta_tramite_item, null);
			
		}
		WebView wv = (WebView) convertView.findViewById(R.id.laptop);
        // The answer is loaded as an HTML document with a null base URL, so relative links or
        // images in it have no base to resolve against.
        wv.loadDataWithBaseURL(null, answer, "text/html; charset=utf-8", "utf-8", null);

		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		return answers.get(questions.get(groupPosition)).size();
	}

	public Object getGroup(int groupPosition) {
		return questions.get(groupPosition);
	}

	public int getGroupCount() {
		return questions.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String question = (String) getGroup(groupPosition);		

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.pregunta_tramite_item, null);
		}
		TextView item = (TextView) convertView.findViewById(R.id.pregunta);
		// Bold is reapplied on every bind, including on recycled views.
		item.setTypeface(null, Typeface.BOLD);
		item.setText(question);			
		
		return convertView;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
