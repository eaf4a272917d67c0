/*
 * Runs one race screen: on creation it records the screen size and density in CurrentTrack, reads
 * the current track's CSV grid into CurrentTrack, builds the pause and color dialogs, restores the
 * saved track color and only then creates the GameViewTwo that draws the game. The back key and
 * the options menu both go through dialogState, which opens or closes a dialog while pausing or
 * resuming the view's thread. A color pick sets the three public static color fields and stores
 * its index, 0 to 4, under "Color" in the "Settings" preferences, the same index loadSettings
 * reads back on the next start.
 */
package com.brilafen.racetrack;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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

public class GameActivityTwo extends Activity implements View.OnClickListener,
		DialogInterface.OnDismissListener, RadioGroup.OnCheckedChangeListener {
	/**
	 * Public static, so they outlive this activity and keep the last colors set by loadSettings or
	 * onCheckedChanged.
	 */
	public static int trackColorId;
	public static int trackColorIdPri;
	public static int trackColorIdSec;
	private GameViewTwo gameView;
	/**
	 * True while either dialog is shown; the two flags below tell which one, and dialogState
	 * checks the pause flag first.
	 */
	private boolean dialogIsActive;
	private boolean pausedialogIsActive;
	private boolean colordialogIsActive;
	private Dialog pausedialog;
	private Dialog colordialog;
	private Button buttonContinue;
	private Button buttonRestart;
	private Button buttonQuit;
	private RadioButton buttonColor1;
	private RadioButton buttonColor2;
	private RadioButton buttonColor3;
	private RadioButton buttonColor4;
	private RadioButton buttonColor5;
	public RadioGroup radioGroupColor;
	/**
	 * Lets onResume tell the first resume after creation from later ones.
	 */
	private boolean firstStart = true;
	public static int comSpeed;
	private int firstLoad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The check change that loadSettings makes is treated as setup. Only after that does a
		// color pick close the color dialog.
		firstLoad = 1;
		// Static, so it is reset to this value on every creation of the activity, including after
		// restart.
		comSpeed = 500;
		// The order matters: initialize looks up views inside the dialogs that setDialogs creates,
		// and loadSettings checks radio buttons that initialize finds. The view is built last, so
		// the setup call to onCheckedChanged sees a null gameView and skips setmap.
		getDimensions();
		loadTrack();
		setDialogs();
		initialize();
		loadSettings();
		gameView = new GameViewTwo(this);
		setContentView(gameView);
	}

	private void loadSettings() {
		SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
		// Maps the stored index to a radio button and a color triple, and the default 0 gives red
		// when nothing is stored. Any other stored value checks no button and keeps the colors the
		// static fields already hold, so firstLoad stays at 1.
		switch (settings.getInt("Color", 0)) {
		case 0:
			buttonColor1.setChecked(true);
			trackColorId = getResources().getColor(R.color.track_red);
			trackColorIdPri = getResources().getColor(R.color.track_red_pri);
			trackColorIdSec = getResources().getColor(R.color.track_red_sec);
			break;
		case 1:
			buttonColor2.setChecked(true);
			trackColorId = getResources().getColor(R.color.track_blue);
			trackColorIdPri = getResources().getColor(R.color.track_blue_pri);
			trackColorIdSec = getResources().getColor(R.color.track_blue_sec);
			break;
		case 2:
			buttonColor3.setChecked(true);
			trackColorId = getResources().getColor(R.color.track_orange);
			trackColorIdPri = getResources().getColor(R.color.track_orange_pri);
			trackColorIdSec = getResources().getColor(R.color.track_orange_sec);
			break;
		case 3:
			buttonColor4.setChecked(true);
			trackColorId = getResources().getColor(R.color.track_green);
			trackColorIdPri = getResources().getColor(R.color.track_green_pri);
			trackColorIdSec = getResources().getColor(R.color.track_green_sec);
			break;
		case 4:
			buttonColor5.setChecked(true);
			trackColorId = getResources().getColor(R.color.track_violet);
			trackColorIdPri = getResources().getColor(R.color.track_violet_pri);
			trackColorIdSec = getResources().getColor(R.color.track_violet_sec);
			break;
		}
	}

	private void getDimensions() {
		DisplayMetrics metrics = new DisplayMetrics();
		// The metrics supply only the density; width and height come from the display itself, in
		// pixels.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Display display = getWindowManager().getDefaultDisplay();
		CurrentTrack.screenWidth = display.getWidth();
		CurrentTrack.screenHeight = display.getHeight();
		CurrentTrack.densityDpi = metrics.densityDpi;
		Log.i("Heigth", String.valueOf(CurrentTrack.screenHeight));
		Log.i("Width", String.valueOf(CurrentTrack.screenWidth));
		Log.i("Dpi", String.valueOf(CurrentTrack.densityDpi));

	}

	private void loadTrack() {
		// Names are built as prefix, level, a literal 0, then track: level 1 with track 3 gives
		// "track103" and "trackfull103".
		CurrentTrack.trackName = "track" + CurrentTrack.level + "0"
				+ CurrentTrack.track;
		CurrentTrack.trackNameFull = "trackfull" + CurrentTrack.level + "0"
				+ CurrentTrack.track;
		// getIdentifier returns 0 when no drawable has that name.
		CurrentTrack.trackId = getResources().getIdentifier(
				CurrentTrack.trackNameFull, "drawable", getPackageName());
		int id = getResources().getIdentifier(CurrentTrack.trackName, "raw",
				getPackageName());
		CSVReader source = new CSVReader(new InputStreamReader(getResources()
				.openRawResource(id)));
		try {
			// readAll returns one String array per CSV row. On an IOException the error is logged
			// and CurrentTrack.stringList keeps whatever it held before, yet
			// CurrentTrack.initialize still runs below.
			CurrentTrack.stringList = source.readAll();
			Log.i("Read Success", "Read Success");
		} catch (IOException e1) {
			Log.i("Read Error", "Read Error");
			e1.printStackTrace();
		}
		// Closed in its own try, so the reader is closed even when reading failed.
		try {
			source.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		CurrentTrack.initialize();
	}

	@Override
	public void onClick(View v) {
		// Holds the lock of the object gameView.getHolder() returns, so code that synchronizes on
		// the same holder cannot run while a button is handled.
		synchronized (gameView.getHolder()) {
			switch (v.getId()) {
			case R.id.ButtonQuit:
				pausedialog.dismiss();
				gameView.quitGame();
				break;
			// Restart dismisses the dialog and ends the game, then relaunches the activity.
			case R.id.ButtonRestart:
				pausedialog.dismiss();
				gameView.quitGame();
				restart();
				break;
			// With the pause dialog open, dialogState takes its closing branch and resumes the
			// thread.
			case R.id.ButtonContinue:
				dialogState();
				break;
			}
		}
	}

	public void restart() {
		// Reusing the launching intent starts a new instance with the same extras; it reruns
		// onCreate, which reloads the track from the current CurrentTrack values.
		Intent intent = getIntent();
		finish();
		System.gc();
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.game_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// Replaces the default finish: back opens the pause dialog, or closes whichever dialog is
		// open.
		dialogState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item toggles a dialog, and only action_color first marks the color dialog as
		// the one to open. If a dialog is already open, dialogState closes it instead.
		switch (item.getItemId()) {
		case R.id.action_color:
			colordialogIsActive = true;
			break;
		}
		dialogState();
		return super.onOptionsItemSelected(item);
	}

	protected void onResume() {
		// The first resume loads the game data. Later resumes only restart the paused thread,
		// unless a dialog is open: closing it restarts the thread.
		if (firstStart) {
			gameView.loadData();
			firstStart = false;
		} else if (!dialogIsActive) {
			Log.i("GameActivity", "onStart");
			gameView.resumeThread();
		}
		super.onResume();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onPause() {
		// Stops the game thread whenever the activity leaves the foreground; onResume decides
		// whether to start it again.
		gameView.pauseThread();
		super.onPause();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	public void dialogState() {
		// Closing branch: it hides rather than dismisses, so the same dialogs can be shown again,
		// then it clears the flags and resumes the thread.
		if (dialogIsActive) {
			if (pausedialogIsActive) {
				pausedialogIsActive = false;
				pausedialog.hide();
			} else if (colordialogIsActive) {
				colordialogIsActive = false;
				colordialog.hide();
			}
			dialogIsActive = false;
			gameView.setTrans(false);
			gameView.resumeThread();
		} else {
			// Opening branch: it shows the color dialog only when the menu asked for it, otherwise
			// the pause dialog, and the thread is paused after the dialog shows.
			if (colordialogIsActive) {
				colordialog.show();
			} else {
				pausedialogIsActive = true;
				pausedialog.show();
			}
			gameView.setTrans(true);
			gameView.pauseThread();
			dialogIsActive = true;
		}
	}

	private void initialize() {
		// Runs after setDialogs; with the dialogs still unset these lookups would throw a
		// NullPointerException.
		buttonContinue = (Button) pausedialog.findViewById(R.id.ButtonContinue);
		buttonRestart = (Button) pausedialog.findViewById(R.id.ButtonRestart);
		buttonQuit = (Button) pausedialog.findViewById(R.id.ButtonQuit);
		buttonContinue.setOnClickListener(this);
		buttonRestart.setOnClickListener(this);
		buttonQuit.setOnClickListener(this);
		radioGroupColor = (RadioGroup) colordialog
				.findViewById(R.id.radioColor);
		radioGroupColor.setOnCheckedChangeListener(this);
		buttonColor1 = (RadioButton) colordialog.findViewById(R.id.color_1);
		buttonColor2 = (RadioButton) colordialog.findViewById(R.id.color_2);
		buttonColor3 = (RadioButton) colordialog.findViewById(R.id.color_3);
		buttonColor4 = (RadioButton) colordialog.findViewById(R.id.color_4);
		buttonColor5 = (RadioButton) colordialog.findViewById(R.id.color_5);
	}

	private void setDialogs() {
		// Both dialogs are created once and hidden at once, and dialogState only shows and hides
		// them for the life of the activity.
		pausedialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		colordialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		pausedialog.setContentView(R.layout.dialog_pause);
		colordialog.setContentView(R.layout.dialog_color);
		pausedialog.setOnDismissListener(this);
		colordialog.setOnDismissListener(this);
		pausedialog.hide();
		colordialog.hide();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Same "Settings" file that loadSettings reads; commit writes it before the method goes
		// on.
		SharedPreferences settings = getSharedPreferences("Settings",
				MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		// Radio ids map to the indices 0 to 4 that loadSettings reads: color_3 sets the orange
		// triple and stores 2.
		switch (checkedId) {
		case R.id.color_1:
			trackColorId = getResources().getColor(R.color.track_red);
			trackColorIdPri = getResources().getColor(R.color.track_red_pri);
			trackColorIdSec = getResources().getColor(R.color.track_red_sec);
			editor.putInt("Color", 0);
			break;
		case R.id.color_2:
			trackColorId = getResources().getColor(R.color.track_blue);
			trackColorIdPri = getResources().getColor(R.color.track_blue_pri);
			trackColorIdSec = getResources().getColor(R.color.track_blue_sec);
			editor.putInt("Color", 1);
			break;
		case R.id.color_3:
			trackColorId = getResources().getColor(R.color.track_orange);
			trackColorIdPri = getResources().getColor(R.color.track_orange_pri);
			trackColorIdSec = getResources().getColor(R.color.track_orange_sec);
			editor.putInt("Color", 2);
			break;
		case R.id.color_4:
			trackColorId = getResources().getColor(R.color.track_green);
			trackColorIdPri = getResources().getColor(R.color.track_green_pri);
			trackColorIdSec = getResources().getColor(R.color.track_green_sec);
			editor.putInt("Color", 3);
			break;
		case R.id.color_5:
			trackColorId = getResources().getColor(R.color.track_violet);
			trackColorIdPri = getResources().getColor(R.color.track_violet_pri);
			trackColorIdSec = getResources().getColor(R.color.track_violet_sec);
			editor.putInt("Color", 4);
			break;
		}
		editor.commit();

		// gameView is still null during the setup check in onCreate, so setmap runs only for later
		// picks.
		if ((group == radioGroupColor) && gameView!=null) {
			Log.i("change", "ok");
			gameView.setmap();
		}

		// Trace: onCreate sets 1 and the setup check brings it to 0. Every later pick then calls
		// dialogState, which closes the open color dialog and resumes the game.
		if (firstLoad == 0) {
			dialogState();
		} else {
			firstLoad--;
		}
	}
}
