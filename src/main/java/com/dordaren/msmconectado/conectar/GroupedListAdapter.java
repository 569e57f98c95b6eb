/*
 * Adapts a list of FaqItem groups for an expandable list. Each group row shows getHeading, and
 * each group has exactly one child row, which shows getSequence. Because getChildrenCount is fixed
 * at 1, getChild ignores childPosition and always returns the group's sequence.
 */
package com.dordaren.msmconectado.conectar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dordaren.msmconectado.R;

import java.util.ArrayList;

class GroupedListAdapter extends BaseExpandableListAdapter {

	private Context context;
	private ArrayList<FaqItem> groups;

	public GroupedListAdapter(Context context, ArrayList<FaqItem> groups) {
		this.context = context;
		this.groups = groups;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getSequence();
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(int groupPosition, final int childPosition,

	boolean isLastChild, View convertView, ViewGroup parent) {
		// The cast requires getSequence to return a String.
		String childText = (String) getChild(groupPosition, childPosition);
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context

			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so the root layout params of child_row are ignored.
			convertView = inflater.inflate(R.layout.child_row, null);
		}

		TextView sequence = (TextView) convertView.findViewById(R.id.sequence);
		sequence.setText(childText);

		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public int getGroupCount() {
		return groups.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		FaqItem group = (FaqItem) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.group_heading, null);
		}
		// The heading and the sequence text are set on every bind, so a recycled row shows the
		// current group.
		TextView heading = (TextView) convertView.findViewById(R.id.heading);
		heading.setText(group.getHeading());

		return convertView;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
