/*
 * Supplies four grid cells for easy, medium, hard and expert. Each cell shows its label and a
 * color bar in its own color, plus a count such as "N of 10" read from MainActivity's static
 * counters. Its star switches to the winning image once that counter reaches exactly 10. There are
 * no backing data objects, so each cell is built only from its position and those counters.
 */
package com.brilafen.racetrack;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DifficultAdapter extends BaseAdapter {
		 
	    Drawable image;
	 
	    private Context context;
	    // Constructor
	    public DifficultAdapter(Context c){
	    	context = c;	 
	    }
	 
	    @Override
	    public int getCount() {
	        // Fixed at four so positions 0 to 3 line up with the cases in getView.
	        return 4;
	    }
	 
	    @Override
	    public Object getItem(int position) {
	        // No item objects or ids exist; callers get null here and 0 from getItemId for every
	        // position.
	        return null;
	    }
	 
	    @Override
	    public long getItemId(int position) {
	        return 0;
	    }
	    @Override
	    public boolean areAllItemsEnabled() {
	    // Tells the hosting view that not every item is enabled.
	    return false;
	    }
	 
	    // Create a new item view for each difficulty level
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	    	
	    	LayoutInflater inflater = (LayoutInflater) context
	    			  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    			// convertView is ignored, so every call inflates a fresh grid_difficult layout
	    			// with no parent root.
	    			View gridView = inflater.inflate(R.layout.grid_difficult,null);
	    			RelativeLayout relativeLayout=(RelativeLayout)gridView.findViewById(R.id.diff_layout);
	    			relativeLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button));
	    			
	    			TextView textView = (TextView) gridView
	    			  .findViewById(R.id.diff_text);
	    			
	    			TextView textViewOf=(TextView) gridView
		    			  .findViewById(R.id.diff_text_of);
	    		
	    			ImageView imageViewBar = (ImageView) gridView
		    			  .findViewById(R.id.barImage);
	    			
	    			ImageView imageViewStar = (ImageView) gridView
		    			  .findViewById(R.id.diff_image);
	    			

	    			// Each case fills the same four views; only the label string, color, counter
	    			// and star test differ, and any other position returns the inflated view with
	    			// its layout defaults.
	    			switch (position) {
	    			case 0:
	    				
	    				textView.setText(context.getResources().getText(R.string.easy));	    				
	    				// For example, MainActivity.easy = 7 gives "7 of 10", with the middle word
	    				// taken from the of string resource.
	    				textViewOf.setText(String.valueOf(MainActivity.easy)+ " "+ context.getResources().getText(R.string.of) +" 10");
	    				textView.setTextColor(context.getResources().getColor(R.color.orange));
	    				imageViewBar.setImageResource(R.color.orange);
	    				// Only exactly 10 gives star_win; any other value, including more than 10,
	    				// shows the plain star.
	    				if(MainActivity.easy==10)
	    					imageViewStar.setImageResource(R.drawable.star_win);
	    				else
	    					imageViewStar.setImageResource(R.drawable.star);
	    				break;
	    			case 1:
					    			
	    				textView.setText(context.getResources().getText(R.string.medium));	    				
	    				textViewOf.setText(String.valueOf(MainActivity.medium)+ " "+ context.getResources().getText(R.string.of) +" 10");
	    				textView.setTextColor(context.getResources().getColor(R.color.green));
	    				imageViewBar.setImageResource(R.color.green);
	    				if(MainActivity.medium==10)
	    					imageViewStar.setImageResource(R.drawable.star_win);
	    				else
	    					imageViewStar.setImageResource(R.drawable.star);
	    				break;
	    			case 2:
					    			
	    				textView.setText(context.getResources().getText(R.string.hard));	    				
	    				textViewOf.setText(String.valueOf(MainActivity.hard)+ " "+ context.getResources().getText(R.string.of) +" 10");
	    				textView.setTextColor(context.getResources().getColor(R.color.blue));
	    				imageViewBar.setImageResource(R.color.blue);
	    				if(MainActivity.hard==10)
	    					imageViewStar.setImageResource(R.drawable.star_win);
	    				else
	    					imageViewStar.setImageResource(R.drawable.star);
	    				break;
	    			case 3:
					    			
	    				textView.setText(context.getResources().getText(R.string.expert));	    				
	    				textViewOf.setText(String.valueOf(MainActivity.expert)+ " "+ context.getResources().getText(R.string.of) +" 10");
	    				textView.setTextColor(context.getResources().getColor(R.color.black));
	    				imageViewBar.setImageResource(R.color.black);
	    				if(MainActivity.expert==10)
	    					imageViewStar.setImageResource(R.drawable.star_win);
	    				else
	    					imageViewStar.setImageResource(R.drawable.star);
	    				break;
	    			}
	    			return gridView;
	    	
	    }
	}
