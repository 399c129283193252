/*
 * Fills call log list rows, reusing a recycled row when one is given, and takes each row's name,
 * number and date from the Items list of CalllogListModel.getInstance() rather than from the
 * constructor's strings.
 */
package com.Utility.Calllog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ElviVan.R;

public class CalllogListAdapter extends ArrayAdapter<String> {
	private final int iRowLayout;

	public CalllogListAdapter(Context context, int rowLayout, String[] ids) {
		super(context, rowLayout, ids);
		iRowLayout = rowLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(iRowLayout, parent, false);
		// The position indexes Items directly, so Items must stay in step with the ids array, or
		// rows show the wrong entry or the get fails.
		CalllogListItem item = (CalllogListItem) CalllogListModel.getInstance().Items.get(position);
		((TextView) row.findViewById(R.id.calllog_name)).setText(item.name);
		((TextView) row.findViewById(R.id.calllog_number)).setText(item.mobilenumber);
		((TextView) row.findViewById(R.id.calllog_date)).setText(item.date);
		return row;
	}
}
