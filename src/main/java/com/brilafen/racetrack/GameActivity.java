/*
 * Runs a race on a GameView surface and manages the pause, track color and computer speed dialogs
 * around it. onCreate first loads screen metrics and the track CSV into CurrentTrack. It then
 * builds the three dialogs, wires their buttons and restores saved color and speed from
 * "Settings". Only after that does it create the GameView, so the view starts from the loaded
 * track and colors. dialogState is the single toggle that opens or closes a dialog; the back key,
 * menu items, the Continue button, radio choices and dismissals all drive it.
 */
package com.brilafen.racetrack;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import au.com.bytecode.opencsv.CSVReader;

import java.io.IOException;
import java.io.InputStreamReader;

public class GameActivity extends ActionBarActivity implements View.OnClickListener, DialogInterface.OnDismissListener, RadioGroup.OnCheckedChangeListener {
	
	private Button buttonQuit;
	private Button buttonRestart;
	private Button buttonContinue;
	private boolean pausedialogIsActive;
	private boolean colordialogIsActive;
	private boolean speeddialogIsActive;
	/**
	 * dialogIsActive says whether any dialog is showing; the three specific flags say which one,
	 * or, while none is showing, which menu dialog to open next.
	 */
	private boolean dialogIsActive;
	private GameView gameView;
	/**
	 * These hold resolved color ints, not resource ids, chosen from the saved or picked color
	 * index.
	 */
	public static int trackColorId;
	public static int trackColorIdPri;
	public static int trackColorIdSec;
	public static int comSpeed;
	private Dialog pausedialog;
	private Dialog colordialog;
	private Dialog speeddialog;
	public RadioGroup radioGroupColor;
	public RadioGroup radioGroupSpeed;
	private RadioButton buttonColor1;
	private RadioButton buttonColor2;
	private RadioButton buttonColor3;
	private RadioButton buttonColor4;
	private RadioButton buttonColor5;
	private RadioButton buttonSpeed1;
	private RadioButton buttonSpeed2;
	private RadioButton buttonSpeed3;
	private boolean firstStart=true;
	private int firstLoad;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before loadSettings so onCheckedChanged skips its dialog toggle for the next two
		// callbacks.
		firstLoad=2;
		getDimensions();
		loadTrack();
		// setDialogs must come before initialize, which finds buttons inside the dialogs, and
		// initialize before loadSettings, which checks those buttons.
		setDialogs();
		initialize();
		loadSettings();
		// gameView is still null while loadSettings runs, which is why onCheckedChanged checks it
		// before redrawing.
		gameView=new GameView(this);
		setContentView(gameView);
	}
	
	private void loadSettings(){
		SharedPreferences load = getSharedPreferences("Settings", MODE_PRIVATE);
		int load_int;
		
			// Missing keys fall back to color 0 and, below, speed 1 (comSpeed 350); a stored value
			// outside the cases leaves the buttons unchecked and the static fields unchanged.
			load_int=load.getInt("Color", 0);
			switch(load_int){
			case 0:
				buttonColor1.setChecked(true);
				trackColorId=getResources().getColor(R.color.track_red);
				trackColorIdPri=getResources().getColor(R.color.track_red_pri);
				trackColorIdSec=getResources().getColor(R.color.track_red_sec);
				break;
			case 1:
				buttonColor2.setChecked(true);
				trackColorId=getResources().getColor(R.color.track_blue);
				trackColorIdPri=getResources().getColor(R.color.track_blue_pri);
				trackColorIdSec=getResources().getColor(R.color.track_blue_sec);
				break;
			case 2:
				buttonColor3.setChecked(true);
				trackColorId=getResources().getColor(R.color.track_orange);
				trackColorIdPri=getResources().getColor(R.color.track_orange_pri);
				trackColorIdSec=getResources().getColor(R.color.track_orange_sec);
				break;
			case 3:
				buttonColor4.setChecked(true);
				trackColorId=getResources().getColor(R.color.track_green);
				trackColorIdPri=getResources().getColor(R.color.track_green_pri);
				trackColorIdSec=getResources().getColor(R.color.track_green_sec);
				break;
			case 4:
				buttonColor5.setChecked(true);
				trackColorId=getResources().getColor(R.color.track_violet);
				trackColorIdPri=getResources().getColor(R.color.track_violet_pri);
				trackColorIdSec=getResources().getColor(R.color.track_violet_sec);
				break;
			}
			
			load_int=load.getInt("Speed", 1);
			switch(load_int){
			case 0:
				buttonSpeed1.setChecked(true);
				comSpeed=150;
				break;
			case 1:
				buttonSpeed2.setChecked(true);
				comSpeed=350;
				break;
			case 2:
				buttonSpeed3.setChecked(true);
				comSpeed=500;
				break;
			}
	}
	
	private void getDimensions(){
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Display display = getWindowManager().getDefaultDisplay();
		CurrentTrack.screenWidth = display.getWidth();
		CurrentTrack.screenHeight = display.getHeight();
		CurrentTrack.densityDpi = metrics.densityDpi;
		Log.i("Heigth", String.valueOf(CurrentTrack.screenHeight));
		Log.i("Width", String.valueOf(CurrentTrack.screenWidth));
		Log.i("Dpi",String.valueOf(CurrentTrack.densityDpi));
	}
	
	private void loadTrack(){
		// Names join level, a literal 0 and track number: level 2, track 3 gives raw CSV track203
		// and drawable trackfull203.
		CurrentTrack.trackName="track"+CurrentTrack.level+"0"+CurrentTrack.track;
		CurrentTrack.trackNameFull="trackfull"+CurrentTrack.level+"0"+CurrentTrack.track;
		CurrentTrack.trackId=getResources().getIdentifier(CurrentTrack.trackNameFull, "drawable", getPackageName());
		int id = getResources().getIdentifier(CurrentTrack.trackName, "raw", getPackageName());
		CSVReader reader = new CSVReader(new InputStreamReader(getResources().openRawResource(id)));
		try {
			// If reading fails, stringList keeps its previous value (null before any track was
			// loaded) and initialize still runs on it.
			CurrentTrack.stringList = reader.readAll();
			Log.i("Read Success","Read Success");
		} catch (IOException e) {
			Log.i("Read Error","Read Error");
			e.printStackTrace();
		}
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		CurrentTrack.initialize();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ButtonQuit:			
			// dismiss also fires onDismiss, which runs dialogState and clears the pause flags.
			pausedialog.dismiss();
			gameView.quitGame();
			break;
		case R.id.ButtonRestart:			
			pausedialog.dismiss();
			gameView.quitGame();
			restart();
			break;
		case R.id.ButtonContinue:
			dialogState();
			break;
		}

	}
	
	public void restart(){
			// The new instance runs onCreate again and reloads the track from CurrentTrack.level
			// and track.
			Intent intent = getIntent();
			finish();
			System.gc();
			startActivity(intent);		
	}
	
	

	
	@Override
	protected void onPause(){
		Log.i("GameActivity", "onPause");
		gameView.pauseThread();		
		super.onPause();		
	}
	
	@Override
	protected void onResume(){
		// The first resume after onCreate loads game data instead of resuming the thread; later
		// resumes, after onPause, resume it.
		if(firstStart)
		{
			gameView.loadData();
			firstStart=false;
		}
		else
		{		
			Log.i("GameActivity", "onResume");		
			gameView.resumeThread();
		}
		super.onResume();		
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.game_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onBackPressed(){
		// super is not called, so back never closes this activity; it toggles the pause dialog
		// while the game runs and does nothing once gameView.gameOver is set.
		if(!gameView.gameOver)
		{
			dialogState();	
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The holder lock is held while the flag is set and dialogState runs. The flag picks which
		// dialog dialogState opens when none is showing; if one is already open, the call closes
		// it instead and the new flag stays set for the next toggle.
		synchronized (gameView.getHolder()) {
			switch (item.getItemId()) {			
			case R.id.action_color:
				colordialogIsActive=true;
				break;
			case R.id.action_speed:
				speeddialogIsActive=true;
				break;
			}		
			dialogState();
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		synchronized (gameView.getHolder()) {
			dialogState();
		}
	}
	
	public void dialogState() {
		Log.i("Dialog:","Start");
		// Closing checks the flags in order pause, color, speed and hides only the first one set;
		// hide rather than dismiss keeps onDismiss from firing again.
		if (dialogIsActive) {
			Log.i("Dialog:","isActive");
			if (pausedialogIsActive) {
				pausedialogIsActive = false;				
				pausedialog.hide();
			}else if(colordialogIsActive){
				colordialogIsActive=false;
				colordialog.hide();
			}else if(speeddialogIsActive){
				speeddialogIsActive=false;
				speeddialog.hide();
			}
			dialogIsActive = false;
			gameView.setTrans(false);
		} else {
			Log.i("Dialog:","notActive");
			// Opening prefers color, then speed, and falls back to the pause dialog when no menu
			// flag is set.
			if(colordialogIsActive){
				colordialog.show();
			}else if(speeddialogIsActive){
				speeddialog.show();
			}else{
				pausedialogIsActive = true;	
				pausedialog.show();
			}
			dialogIsActive = true;
			// The view gets true while a dialog is shown and false once it is hidden.
			gameView.setTrans(true);
		}
	}
	
	private void initialize(){
		buttonContinue=(Button)pausedialog.findViewById(R.id.ButtonContinue);
		buttonRestart=(Button)pausedialog.findViewById(R.id.ButtonRestart);
		buttonQuit=(Button)pausedialog.findViewById(R.id.ButtonQuit);
		buttonContinue.setOnClickListener(this);
		buttonRestart.setOnClickListener(this);
		buttonQuit.setOnClickListener(this);
		radioGroupColor=(RadioGroup)colordialog.findViewById(R.id.radioColor);
		radioGroupSpeed=(RadioGroup)speeddialog.findViewById(R.id.radioSpeed);
		radioGroupColor.setOnCheckedChangeListener(this);
		radioGroupSpeed.setOnCheckedChangeListener(this);
		buttonColor1=(RadioButton)colordialog.findViewById(R.id.color_1);
		buttonColor2=(RadioButton)colordialog.findViewById(R.id.color_2);
		buttonColor3=(RadioButton)colordialog.findViewById(R.id.color_3);
		buttonColor4=(RadioButton)colordialog.findViewById(R.id.color_4);
		buttonColor5=(RadioButton)colordialog.findViewById(R.id.color_5);
		buttonSpeed1=(RadioButton)speeddialog.findViewById(R.id.speed_1);
		buttonSpeed2=(RadioButton)speeddialog.findViewById(R.id.speed_2);
		buttonSpeed3=(RadioButton)speeddialog.findViewById(R.id.speed_3);		
	}
	
	private void setDialogs(){
		// All three dialogs use a translucent fullscreen theme and start hidden; the dismiss
		// listener sends any dismissal, such as the back key inside a dialog, to dialogState.
		pausedialog=new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		colordialog=new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		speeddialog=new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		pausedialog.setContentView(R.layout.dialog_pause);
		colordialog.setContentView(R.layout.dialog_color);
		speeddialog.setContentView(R.layout.dialog_speed);
		pausedialog.setOnDismissListener(this);
		colordialog.setOnDismissListener(this);
		speeddialog.setOnDismissListener(this);
		pausedialog.hide();
		colordialog.hide();
		speeddialog.hide();	
	}


	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Stores indexes, not colors: color_1 to color_5 save 0 to 4 and speed_1 to speed_3 save 0
		// to 2, the values loadSettings reads back.
		SharedPreferences save = getSharedPreferences("Settings", MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = save.edit();  
		switch(checkedId){
			case R.id.color_1:
			{	
				trackColorId=getResources().getColor(R.color.track_red);
				trackColorIdPri=getResources().getColor(R.color.track_red_pri);
				trackColorIdSec=getResources().getColor(R.color.track_red_sec);
				editor.putInt("Color", 0);
				break;
			}
			case R.id.color_2:
			{	
				trackColorId=getResources().getColor(R.color.track_blue);
				trackColorIdPri=getResources().getColor(R.color.track_blue_pri);
				trackColorIdSec=getResources().getColor(R.color.track_blue_sec);
				editor.putInt("Color", 1);
				break;
			}
			case R.id.color_3:
			{	
				trackColorId=getResources().getColor(R.color.track_orange);
				trackColorIdPri=getResources().getColor(R.color.track_orange_pri);
				trackColorIdSec=getResources().getColor(R.color.track_orange_sec);
				editor.putInt("Color", 2);
				break;
			}
			case R.id.color_4:
			{	
				trackColorId=getResources().getColor(R.color.track_green);
				trackColorIdPri=getResources().getColor(R.color.track_green_pri);
				trackColorIdSec=getResources().getColor(R.color.track_green_sec);
				editor.putInt("Color", 3);
				break;
			}
			case R.id.color_5:
			{	
				trackColorId=getResources().getColor(R.color.track_violet);
				trackColorIdPri=getResources().getColor(R.color.track_violet_pri);
				trackColorIdSec=getResources().getColor(R.color.track_violet_sec);
				editor.putInt("Color", 4);
				break;
			}
			case R.id.speed_1:
			{	
				// Speed indexes 0, 1 and 2 set comSpeed to 150, 350 and 500, matching
				// loadSettings.
				comSpeed=150;
				editor.putInt("Speed", 0);
				break;
			}
			case R.id.speed_2:
			{	
				comSpeed=350;
				editor.putInt("Speed", 1);
				break;
			}
			case R.id.speed_3:
			{	
				comSpeed=500;
				editor.putInt("Speed", 2);
				break;
			}
		}
		editor.commit();
		// Only color changes redraw the map, and only once gameView exists. After the first two
		// callbacks, each choice also runs dialogState, which closes the open dialog: tapping
		// color_3 saves 2, switches the track colors, redraws and closes the color dialog.
		if(group==radioGroupColor && gameView!=null)
		{			
			Log.i("change","ok");
			gameView.setmap();
			gameView.drawValid();
		}
		// the first two calls come from loadSettings checking the saved buttons
		if(firstLoad==0)
			dialogState();		
		else
			firstLoad--;
		
	}

}
