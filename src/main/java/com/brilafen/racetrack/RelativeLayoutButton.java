/*
 * Swaps a RelativeLayout already in an activity's view tree for a clickable, button-styled
 * RelativeLayout that takes over its children, layout params, position and id. It must be built
 * after setContentView, because it finds the layout by id. If the context is not an Activity or
 * the id is not a RelativeLayout, the new view stays empty and detached. The setters change a
 * child TextView or ImageView by id.
 */
package com.brilafen.racetrack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

@SuppressLint("ViewConstructor")
public class RelativeLayoutButton extends RelativeLayout
{
	public RelativeLayoutButton(Context context, int idRelativeLayout)
	{
		super(context);

		if(context instanceof Activity){
			View v = ((Activity)context).findViewById(idRelativeLayout);
			if(v instanceof RelativeLayout){
				RelativeLayout layout = (RelativeLayout) v;
				
				ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
				setLayoutParams(layoutParams);

				setBackgroundDrawable( getResources().getDrawable( R.drawable.button ) );

				// A view can have only one parent, so each child is removed from index 0 before it
				// is added here. Children lose click and focus so that touches reach this button.
				while(layout.getChildCount() >0){ // Copying the childViews
					View vchild = layout.getChildAt(0);
					layout.removeViewAt(0);
					addView(vchild);
					
					if (vchild instanceof TextView)
						((TextView)vchild).setTextColor(getResources().getColor(R.color.dark_grey));
					
					vchild.setClickable(false);
					vchild.setFocusable(false);
					vchild.setFocusableInTouchMode(false);
				}

				layout.removeAllViews();

				setClickable(true);
				setFocusable(true);
				setFocusableInTouchMode(false);

				// Replace the original layout with this button at the same position
				ViewGroup vp = (ViewGroup) layout.getParent();
				int index = vp.indexOfChild(layout);
				vp.removeView(layout);
				vp.addView(this, index);
				this.setId(idRelativeLayout);
			}
		}
	}

	/**
	 * Does nothing when no child has this id or the child is not a TextView; the image setters
	 * below follow the same rule.
	 */
	public void setText(int id, CharSequence text)
	{
		View v = findViewById(id);
		if(v != null && (v instanceof TextView)){
			TextView textView = (TextView)v;
			textView.setText(text);
		}
		return;
	}

	public void setImageDrawable(int id, Drawable drawable)
	{
		View v = findViewById(id);
		if(v != null && (v instanceof ImageView)){
			ImageView imageView = (ImageView)v;
			imageView.setImageDrawable(drawable);
		}
		return;
	}

	public void setImageResource(int id, int image_resource_id)
	{
		View v = findViewById(id);
		if(v != null && (v instanceof ImageView)){
			ImageView imageView = (ImageView)v;
			imageView.setImageResource(image_resource_id);
		}
		return;
	}
}
