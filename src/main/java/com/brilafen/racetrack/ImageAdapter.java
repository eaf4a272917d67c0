/*
 * Supplies the track selection grid with ten tiles, one per track of CurrentTrack.level. Each tile
 * is inflated from grid_element and filled from MainActivity's saved state: the track name and
 * best result, a thumbnail, a star that is filled once the track is won, and a faded look when
 * MainActivity.locked reports the position as locked.
 */
package com.brilafen.racetrack;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ImageAdapter extends BaseAdapter {

	private Context context;
	Drawable image;

	public ImageAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// Fixed at ten tiles; positions 0 to 9 index MainActivity.saveLevel and saveLevelBest, so
		// those arrays need at least ten entries.
		return 10;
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
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View gridView = inflater.inflate(R.layout.grid_element, null);
		gridView.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.button));

		TextView textViewName = (TextView) gridView
				.findViewById(R.id.grid_text);
		// Numbers are 1-based: position 0 shows the track string followed by 1.
		textViewName.setText((context.getResources().getString(R.string.track))
				+ " " + String.valueOf(position + 1));

		TextView textViewBest = (TextView) gridView
				.findViewById(R.id.text_best);
		textViewBest.setText((context.getResources().getString(R.string.best))
				+ " " + MainActivity.saveLevelBest[position]);

		ImageView imageView = (ImageView) gridView
				.findViewById(R.id.grid_image);
		// Thumbnail name for level 2 at position 4 is "track204".
		String trackName = "track" + CurrentTrack.level + "0" + position;
		int id = context.getResources().getIdentifier(trackName, "drawable",
				context.getPackageName());
		imageView.setImageResource(id);


		ImageView starView = (ImageView) gridView.findViewById(R.id.starView);
		if (MainActivity.saveLevel[position]) {
			starView.setImageResource(R.drawable.star_win);
		} else {
			// An unwon track hides its best line by giving it zero height, and its empty star
			// moves down by starMargin.
			textViewBest.setHeight(0);
			LinearLayout.LayoutParams layPar = (LinearLayout.LayoutParams) starView.getLayoutParams();
			layPar.topMargin = (int) context.getResources().getDimension(
					R.dimen.starMargin);
			starView.setLayoutParams(layPar);
			starView.setImageResource(R.drawable.star);
		}

		if (MainActivity.locked(position)) {
			// A locked tile gets text in the transparent color resource and images at alpha 128 of
			// 255, about half opacity.
			textViewName.setTextColor(context.getResources().getColor(
					R.color.transparent));
			textViewBest.setTextColor(context.getResources().getColor(
					R.color.transparent));
			imageView.setAlpha(128);
			starView.setAlpha(128);
		}

		return gridView;
	}
}
