/*
 * Replays the timed tutorial from the first-run introduction as a screen of its own. onCreate sets
 * the layout, builds the main-thread handler and the two 900 ms fades, then calls startTutorial.
 * That starts a background counter which posts each text or image step to the handler. The screen
 * finishes when buttonStart2 is pressed or when a 30 s timer fires, and it saves nothing.
 */
package com.brilafen.racetrack;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Tutorial extends Activity implements View.OnClickListener {

	private Button buttonStart2;
	private ProgressBar progress1;
	private int pStatus;
	private ImageView imageView;
	private TextView textView;
	private Handler handler;
	private Animation fadeIn, fadeOut;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // The layout must be set before startTutorial looks up its views.
	    setContentView(R.layout.activity_start2);

	    // Created on the main thread, so the steps posted from the counter thread change views
	    // there.
	    handler = new Handler();
		// 900 ms equals three 300 ms ticks, so a fade started at one step has finished by the step
		// three later, where visibility is set.
		int fadeDuration = 900;
		fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(fadeDuration);
        fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(fadeDuration);
        fadeOut.setInterpolator(new AccelerateInterpolator());

	    // Must come after the handler and fades exist, since the thread posts to handler and the
	    // steps start fadeIn and fadeOut.
	    startTutorial();
	}

	public void onClick(View v) {
		switch (v.getId()) {
			// The skip button only ends the activity; no preference is written here.
			case R.id.buttonStart2:
		    finish();
	    	break;
		}
	}

	private void startTutorial(){
		progress1 = (ProgressBar) findViewById(R.id.progressBar1);
		imageView = (ImageView) findViewById(R.id.imageView); imageView.setVisibility(View.INVISIBLE);
		textView = (TextView) findViewById(R.id.textView); textView.setText(R.string.start_3);
		buttonStart2 = (Button) findViewById(R.id.buttonStart2);
		buttonStart2.setOnClickListener(this);

		// Advances the tutorial every 300 ms; each step swaps or fades text and images
		new Thread(new Runnable() {
	      public void run() {
	        pStatus = 0;
	        while (pStatus < 100) {
	          	try {
	          		Thread.sleep(300);
	            } catch (InterruptedException e) {
	            	e.printStackTrace();
	            }
		      	handler.post(new Runnable() {
		      		@Override
		          	public void run() {
		      			progress1.setProgress(pStatus);
		      			// Slides change in triples: fade out, hide and fade in the next item, then
		      			// make it visible, e.g. 28, 31 and 34 for the text to tut2 change.
		      			if(pStatus == 6) {
				        	textView.startAnimation(fadeOut);
		    			} else if(pStatus == 9) {
		    				textView.setVisibility(View.INVISIBLE);
		    				imageView.startAnimation(fadeIn);
		    			} else if(pStatus == 12) {
		    				imageView.setVisibility(View.VISIBLE);
		    			} else if (pStatus == 17) {
		    				imageView.startAnimation(fadeOut);
		    			} else if(pStatus == 20) {
		    				imageView.setVisibility(View.INVISIBLE);
		    				textView.setText(R.string.start_4);
		    				textView.startAnimation(fadeIn);
		    			} else if(pStatus == 23) {
		    				textView.setVisibility(View.VISIBLE);
		    			} else if (pStatus == 28) {
		    				textView.startAnimation(fadeOut);
		    			} else if(pStatus == 31) {
		    				textView.setVisibility(View.INVISIBLE);
		    				imageView.setImageResource(R.drawable.tut2);
		    				imageView.startAnimation(fadeIn);
		    			} else if(pStatus == 34) {
		    				imageView.setVisibility(View.VISIBLE);
		    			} else if(pStatus == 38) {
		    				// Pictures tut3 to tut5 replace each other directly, three steps
		    				// (about 0.9 s) apart.
		    				imageView.setImageResource(R.drawable.tut3);
		    			} else if(pStatus == 41) {
		    				imageView.setImageResource(R.drawable.tut4);
		    			} else if(pStatus == 44) {
		    				imageView.setImageResource(R.drawable.tut5);
		    			} else if (pStatus == 48) {
		    				imageView.startAnimation(fadeOut);
		    			} else if(pStatus == 51) {
		    				imageView.setVisibility(View.INVISIBLE);
		    				textView.setText(R.string.start_5);
		    				textView.startAnimation(fadeIn);
		    			} else if(pStatus == 54) {
		    				textView.setVisibility(View.VISIBLE);
		    			} else if (pStatus == 59) {
		    				textView.startAnimation(fadeOut);
		    			} else if(pStatus == 62) {
		    				textView.setVisibility(View.INVISIBLE);
		    				imageView.setImageResource(R.drawable.tut6);
		    				imageView.startAnimation(fadeIn);
		    			} else if(pStatus == 65) {
		    				imageView.setVisibility(View.VISIBLE);
		    			} else if(pStatus == 68) {
		    				imageView.setImageResource(R.drawable.tut7);
		    			} else if(pStatus == 72) {
		    				imageView.setImageResource(R.drawable.tut8);
		    			} else if(pStatus == 76) {
		    				imageView.setImageResource(R.drawable.tut9);
		    			} else if (pStatus == 80) {
		    				imageView.startAnimation(fadeOut);
		    			} else if(pStatus == 83) {
		    				imageView.setVisibility(View.INVISIBLE);
		    				textView.setText(R.string.start_6);
		    				textView.startAnimation(fadeIn);
		    			} else if(pStatus == 86) {
		    				textView.setVisibility(View.VISIBLE);
		    			} else if (pStatus == 90) {
		    				textView.startAnimation(fadeOut);
		    			} else if(pStatus == 93) {
		    				textView.setVisibility(View.INVISIBLE);
		    				imageView.setImageResource(R.drawable.tut10);
		    				imageView.startAnimation(fadeIn);
		    			} else if(pStatus == 96) {
		    				imageView.setVisibility(View.VISIBLE);
		    			}
		          	}
		      	});
		        pStatus++;
		    }
		  }
		}).start();
		// Ends the tutorial after 30 s, about when the counter reaches 100, even if the skip
		// button was never pressed.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 30000);
	}
}
