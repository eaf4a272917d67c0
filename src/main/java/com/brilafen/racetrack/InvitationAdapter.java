/*
 * Supplies a list with exactly one row: getCount is always 1, getItem is null and every id is 0,
 * so a click handler can learn nothing from the row but its position.
 */
package com.brilafen.racetrack;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One tile for the invitation that has just arrived; Multiplayer opens its dialog on a tap.
 */
public class InvitationAdapter extends BaseAdapter {
	private Context context;

	public InvitationAdapter(Context c) {
		context = c;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call inflates a fresh platform single-line row and gives
		// it the button background and the new-invitation text.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView textView = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		textView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button));
		textView.setText(context.getResources().getText(R.string.invitation_new));
		return textView;
	}
}
