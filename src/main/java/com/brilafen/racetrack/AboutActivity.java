/*
 * Shows a hidden code field after three taps. If the typed code matches one derived from the
 * clock, it saves MainActivity's premium flag to the "Game" preferences, then closes.
 */
package com.brilafen.racetrack;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Calendar;

public class AboutActivity extends ActionBarActivity {
	long code;
	Button button;
	EditText editText;
	int counter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		button=(Button)findViewById(R.id.buttonCheck);
		editText=(EditText)findViewById(R.id.editText);
	}
	
	public void clickCounter(View v)
	{
		counter++;
		Log.i("counter:",String.valueOf(counter));
		// Only the third tap reveals the check button and field; later taps keep counting but
		// change nothing.
		if(counter==3)
		{
			button.setVisibility(View.VISIBLE);
			editText.setVisibility(View.VISIBLE);
		}
	}
	
	public void checkPremium(View v)
	{
		Calendar c = Calendar.getInstance();
		
		// The code follows local time: at 14:05 it is 1234 + 5 + 1400 = 2639, so it changes every
		// minute.
		code=1234+c.get(Calendar.MINUTE)+c.get(Calendar.HOUR_OF_DAY)*100;
		if(String.valueOf(code).equals(editText.getText().toString()))
		{
			SharedPreferences save = getSharedPreferences("Game", 4); 
			 
			 
			SharedPreferences.Editor editor = save.edit();
			
			if(MainActivity.premium)
				MainActivity.premium=true;
			else
				MainActivity.premium=false;
			editor.putBoolean("premium", MainActivity.premium);			
			editor.commit();
			
		}
		// The activity closes whether or not the code matched.
		finish();
	}
	}
