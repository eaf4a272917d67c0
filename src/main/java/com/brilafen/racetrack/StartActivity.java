/*
 * Shows a first-run introduction before handing over to MainActivity. onCreate reads the
 * "firstStart" flag from the "Game" preferences. When that flag is false it starts MainActivity
 * and finishes at once; otherwise it shows page one. Pressing buttonStart1 calls startTutorial,
 * which switches to the second layout, plays timed text and image fades driven by a background
 * counter, and schedules a 30 s switch to the third layout. buttonStart2 skips straight to that
 * third page, and buttonStart3 opens MainActivity, saving the flag as false only if the checkbox
 * is ticked.
 */
package com.brilafen.racetrack;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class StartActivity extends ActionBarActivity implements View.OnClickListener {

	private Button buttonStart1, buttonStart2, buttonStart3;
	private ProgressBar progress1;
	private int pStatus;
	private ImageView imageView;
	private TextView textView;
	private Handler handler;
	private Animation fadeIn, fadeOut;
	/**
	 * Defaults to true so that a missing preference counts as a first launch; only a ticked
	 * checkbox on page three writes false.
	 */
	private Boolean firstStart = true;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    SharedPreferences save = getSharedPreferences("Game", MODE_MULTI_PROCESS);
	    firstStart = save.getBoolean("firstStart", true);
		Log.i("Start:",String.valueOf(firstStart));

	    // When the intro is skipped, no layout, handler or fades are created, so none of the
	    // tutorial state exists in that branch.
	    if(firstStart == false){
	    	Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
	    } else {
	    	setContentView(R.layout.activity_start);
		    buttonStart1 = (Button) findViewById(R.id.buttonStart1);
		    buttonStart1.setOnClickListener(this);

		    // The Handler is built on the main thread, so runnables posted to it from the counter
		    // thread and the delayed page switch run on the UI thread, where views may be changed.
		    handler = new Handler();
			// 900 ms spans three 300 ms counter steps, which is why each fade start is followed
			// three steps later by a visibility change, e.g. fadeOut on the text at step 6 and
			// INVISIBLE at step 9.
			int fadeDuration = 900;
			fadeIn = new AlphaAnimation(0, 1);
	        fadeIn.setDuration(fadeDuration);
	        fadeIn.setInterpolator(new DecelerateInterpolator());
			fadeOut = new AlphaAnimation(1, 0);
	        fadeOut.setDuration(fadeDuration);
	        fadeOut.setInterpolator(new AccelerateInterpolator());
	    }
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonStart1:
				startTutorial();
			break;
			case R.id.buttonStart2:
				// Drops the 30 s timer and the pending tutorial steps, so page 3 is not built again.
				handler.removeCallbacksAndMessages(null);
				setContentView(R.layout.activity_start3);
				buttonStart3 = (Button) findViewById(R.id.buttonStart3);
				buttonStart3.setOnClickListener(this);
			break;
			case R.id.buttonStart3:
				CheckBox checkbox = (CheckBox) findViewById(R.id.checkBox);
			    // If the box is unchecked the flag stays true, so the intro is shown again on the
			    // next launch.
			    if(checkbox.isChecked()){
					SharedPreferences save = getSharedPreferences("Game", MODE_MULTI_PROCESS);
					SharedPreferences.Editor editor = save.edit();
					editor.putBoolean("firstStart", false);
					// commit writes the value before MainActivity is started, so the next launch
					// reads false and goes straight to MainActivity.
					editor.commit();
			    }
			    Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				finish();
			break;
		}    
	}

	/**
	 * Inflates the second layout and looks up its views before the counter thread starts, because
	 * every posted step uses progress1, textView or imageView.
	 */
	private void startTutorial(){
	    setContentView(R.layout.activity_start2);
		progress1 = (ProgressBar) findViewById(R.id.progressBar1);
		imageView = (ImageView) findViewById(R.id.imageView); imageView.setVisibility(View.INVISIBLE);
		textView = (TextView) findViewById(R.id.textView); textView.setText(R.string.start_3);
		buttonStart2 = (Button) findViewById(R.id.buttonStart2);
		buttonStart2.setOnClickListener(this);

		// Advances the tutorial every 300 ms; each step swaps or fades text and images
		new Thread(new Runnable() {
		  @Override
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
		      			// Each slide takes three steps: fade out, then hide and fade in the next
		      			// item, then set it visible once the 900 ms fade has played, e.g. 17, 20
		      			// and 23 for the image to start_4 change.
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
		    				// Between fades the picture is swapped directly every three steps,
		    				// about 0.9 s apart, at 38, 41 and 44.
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
		// After 30 s this replaces the tutorial page with page three, as buttonStart2 does;
		// StartActivity.this is needed because this here refers to the Runnable.
		handler.postDelayed(new Runnable() {
			@Override
		    public void run() {
		    	setContentView(R.layout.activity_start3);
				buttonStart3 = (Button) findViewById(R.id.buttonStart3);
				buttonStart3.setOnClickListener(StartActivity.this);
		    }
		}, 30000);
	}
}
