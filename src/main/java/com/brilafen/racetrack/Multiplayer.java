/*
 * Runs a two-player, turn-based race through Google Play Games, holding the coin balance in cloud
 * state slot 0. onCreate builds the main view, which loads the coins and only then wires the
 * choose and inbox buttons, and registers listeners for invitations and match updates. Choosing an
 * opponent leads to a difficulty list, then createGame, then startMatch, which loads the track,
 * dialogs and settings, builds a GameViewMulti and passes the first turn. Every later match update
 * flows into updateMatch, which moves the opponent in the view or settles the race. Settling
 * adjusts playerCoins, saves them and returns to the main view after SLEEP_TIME.
 */
package com.brilafen.racetrack;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVReader;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.example.games.basegameutils.GameHelper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

public class Multiplayer extends ActionBarActivity implements View.OnClickListener, OnInvitationReceivedListener, OnTurnBasedMatchUpdateReceivedListener,
DialogInterface.OnDismissListener, RadioGroup.OnCheckedChangeListener {
	/**
	 * Kept so the anonymous listeners in setAlertDialog can pass the activity to
	 * AlertDialog.Builder.
	 */
	Context context = this;
	
	/**
	 * Shared statics: the three track colours come from the colour choice, comSpeed is 150, 350 or
	 * 500 from the speed choice, winCoins and loseCoins are the stakes set by calculateCoins, and
	 * playerCoins is the cloud-saved balance.
	 */
	public static int trackColorId, trackColorIdPri, trackColorIdSec, comSpeed,winCoins,loseCoins,playerCoins;
	/**
	 * True while the latest match result says it is this player's turn; quitting and finishing a
	 * race clear it.
	 */
	public static boolean isDoingTurn;
	static final String TAG = "Race Track";

	// Request codes for the UIs that we show with startActivityForResult:
	final static int RC_SELECT_PLAYERS = 10000;
	final static int RC_LOOK_AT_MATCHES = 10001;
	
	/**
	 * Milliseconds that Handler.postDelayed waits after a race ends before setMainView replaces
	 * the race view.
	 */
	static final int SLEEP_TIME = 4000;
	/**
	 * Leaderboard that updateCoins submits playerCoins to as the score.
	 */
	static final String LEADERBOARD_ID = "CgkI2t6ZpfgSEAIQCQ";

	public Dialog pausedialog, colordialog, speeddialog;
	public RadioGroup radioGroupColor, radioGroupSpeed;
	public RadioButton buttonColor1, buttonColor2, buttonColor3, buttonColor4,
	buttonColor5, buttonSpeed1, buttonSpeed2, buttonSpeed3;
	public Button buttonContinue, buttonQuit;
	/**
	 * dialogIsActive says whether any overlay is showing; the three specific flags tell
	 * dialogState which one to hide or show.
	 */
	private boolean	pausedialogIsActive, colordialogIsActive, speeddialogIsActive, dialogIsActive;
	
	ProgressBar loadingProgress;
	TextView playerText, playerCoinsText;
	ImageView imageCoins;
	
	GameHelper gamehelper;
	RelativeLayout buttonInvitation;
	
	private AlertDialog mAlertDialog;
	/**
	 * Null while the main or difficulty view is shown and non-null during a race; the back button,
	 * menus, dialogs and updateMatch all branch on it.
	 */
	private GameViewMulti gameView;
	/**
	 * Turn state exchanged with the opponent, rebuilt from match data in startMatch and
	 * updateMatch and cleared at the end of updateMatch.
	 */
	public RaceTurn mTurnData;
	/**
	 * The running match, set in startMatch and used to cancel, finish and pick the next
	 * participant.
	 */
	public TurnBasedMatch mMatch;
	
	/**
	 * Number of onCheckedChanged calls to ignore. loadSettings checks one colour and one speed
	 * button, and those two calls must not toggle a dialog.
	 */
	private int firstLoad;

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("Multiplayer", "OnCreate");
		super.onCreate(savedInstanceState);

		setMainView();

		// Register listener so we are notified if we receive an invitation to
		// play
		// while we are in the game
		Games.Invitations.registerInvitationListener(gamehelper.getApiClient(),
				this);

		// Register listener for TBMP match updates, too.
		Games.TurnBasedMultiplayer.registerMatchUpdateListener(gamehelper
				.getApiClient(), this);

		
	}

	/**
	 * Returns to the lobby: clearing gameView makes the menu, back button and updateMatch treat
	 * the activity as off-race. The race-end handlers call this again after the delay.
	 */
	public void setMainView() {
		gameView = null;
		setContentView(R.layout.activity_multiplayer);
		
		playerText = (TextView) findViewById(R.id.textPlayer);
		playerCoinsText = (TextView) findViewById(R.id.playerCoins);
		imageCoins = (ImageView) findViewById(R.id.imageLoadingCoins);
		loadingProgress = (ProgressBar) findViewById(R.id.progressLoadingCoins);
		
		// The name of the first Google account on the device is shown as the player name.
		Account[] accounts = AccountManager.get(this).getAccountsByType(
				"com.google");
		String accountName = accounts[0].name;
		if (!accountName.isEmpty()) {
			playerText.setText(accountName);
		}
		// The helper is shared from MainActivity and must be set before the cloud load below uses
		// its client.
		gamehelper = MainActivity.gamehelper;		
		
		//cloud save
		  AppStateManager.load(gamehelper.getApiClient(), 0).setResultCallback(
		    new ResultCallback<AppStateManager.StateResult>() {
		      @Override
		      public void onResult(AppStateManager.StateResult result) {
		        AppStateManager.StateConflictResult conflictResult =
		            result.getConflictResult();
		        AppStateManager.StateLoadedResult loadedResult =
		            result.getLoadedResult();
		        if (loadedResult != null) {
		          processStateLoaded(loadedResult);
		        } else if (conflictResult != null) {
		          processStateConflict(conflictResult);
		        }
		      }

		});
		
	}

	/**
	 * The player-select Intent is held so createGame can read the chosen opponents once a
	 * difficulty row is tapped.
	 */
	public void setDifficultView(Intent data) {
		setContentView(R.layout.multiplayer_difficult);
		ListView list = (ListView) findViewById(R.id.listViewDiff);
		
		final Intent data_playerselect = data;

		list.setAdapter(new DifficultAdapter(this));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The row position becomes the level and the track is drawn from 0 to 9; for
				// example, row 2 with track 7 later makes loadTrack read "track207". startMatch
				// copies these into the turn data, so the opponent races the same track.
				CurrentTrack.level = pos;
				CurrentTrack.track = new Random().nextInt(10);
				Multiplayer.this.createGame(data_playerselect);
			}
		});
	}
	
	/**
	 * Builds the match from the select-opponents result and starts it through
	 * processResult(InitiateMatchResult), which calls startMatch.
	 */
	public void createGame(Intent data) {
		// get the invitee list
		final ArrayList<String> invitees = data
				.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);

		// get auto-match criteria
		Bundle autoMatchCriteria = null;

		int minAutoMatchPlayers = data.getIntExtra(
				"min_automatch_players", 0);
		int maxAutoMatchPlayers = data.getIntExtra(
				"max_automatch_players", 0);

		// Auto-match criteria are used only when a minimum is asked for. With min 1 and max 1, one
		// random opponent is sought; with min 0 the criteria stay null and only the invitees are
		// asked.
		if (minAutoMatchPlayers > 0) {
			autoMatchCriteria = RoomConfig.createAutoMatchCriteria(
					minAutoMatchPlayers, maxAutoMatchPlayers, 0);
		} else {
			autoMatchCriteria = null;
		}

		TurnBasedMatchConfig tbmc = TurnBasedMatchConfig.builder()
				.addInvitedPlayers(invitees).setAutoMatchCriteria(
						autoMatchCriteria).build();

		// Kick the match off
		Games.TurnBasedMultiplayer.createMatch(gamehelper.getApiClient(), tbmc)
				.setResultCallback(
						new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
							@Override
							public void onResult(
									TurnBasedMultiplayer.InitiateMatchResult result) {
								processResult(result);
							}
						});

	}

	@Override
	public void onBackPressed() {
		Log.i("Test", "onBackPressed");
		
		// Three cases: off-race the activity finishes; when gamePlay is 1 the match is cancelled
		// and the lobby returns; otherwise, until the race is over, back toggles the pause dialog.
		if(gameView != null){
			
			if(gameView.gamePlay == 1){
				setMainView();
				Games.TurnBasedMultiplayer.cancelMatch(gamehelper.getApiClient(), mMatch.getMatchId())
				.setResultCallback(new ResultCallback<TurnBasedMultiplayer.CancelMatchResult>() {
					@Override
					public void onResult(TurnBasedMultiplayer.CancelMatchResult result) {
						processResult(result);
						}
					});
				
				gameView = null;
			}else{
				if(gameView.gameOver == false){
					dialogState();
				}
			}
		}else{
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The colour and speed items set their flag before dialogState, so it shows that dialog
		// instead of the pause dialog.
		switch (item.getItemId()) {
		case R.id.action_color:
			colordialogIsActive = true;
			dialogState();
			break;

		case R.id.action_speed:
			speeddialogIsActive = true;
			dialogState();
			break;

		case R.id.action_leaderboard:
			Toast.makeText(this, "Available soon..", 2000).show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared and rebuilt on each preparation, so the race actions appear only while gameView
		// is set.
		menu.clear();

		if (gameView != null) {
			getMenuInflater().inflate(R.menu.game_activity_actions, menu);
		} else {
			getMenuInflater().inflate(R.menu.multiplayer_activity_actions,
					menu);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonChoose: {
			// Exactly one opponent (min 1, max 1), with auto-match allowed; the answer comes back
			// to onActivityResult as RC_SELECT_PLAYERS.
			Intent intent = Games.TurnBasedMultiplayer.getSelectOpponentsIntent(gamehelper.getApiClient(), 1, 1, true);
			startActivityForResult(intent, RC_SELECT_PLAYERS);
			break;
		}

		case R.id.buttonInvitation: {
			Intent intent = Games.TurnBasedMultiplayer
					.getInboxIntent(gamehelper.getApiClient());
			startActivityForResult(intent, RC_LOOK_AT_MATCHES);
			break;
		}
		
		// Quit from the pause dialog: dialogState hides the dialog, the view is marked over and
		// cancelled, the match is cancelled, loseCoins are taken, and the lobby returns after
		// SLEEP_TIME.
		case R.id.ButtonQuitMulti:
			dialogState();
			if(gameView != null){
				gameView.setTrans(true);
				gameView.gameOver = true;
				gameView.canceled = true;
			}
			
			Games.TurnBasedMultiplayer.cancelMatch(gamehelper.getApiClient(), mMatch.getMatchId())
			.setResultCallback(new ResultCallback<TurnBasedMultiplayer.CancelMatchResult>() {
				@Override
				public void onResult(TurnBasedMultiplayer.CancelMatchResult result) {
					processResult(result);
					}
				});
			
			isDoingTurn = false;
			loseGame();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					setMainView();
				}
	        }, SLEEP_TIME);
			break;
			
		case R.id.ButtonContinueMulti:
			dialogState();
			break;

		}
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode,
			Intent data) {
		super.onActivityResult(requestCode, responseCode, data);

		// A match picked in the inbox starts at once. A players choice goes through the difficulty
		// list before any match is created.
		if (requestCode == RC_LOOK_AT_MATCHES) {
			// Returning from the 'Select Match' dialog

			if (responseCode != RESULT_OK) {
				// user canceled
				return;
			}

			TurnBasedMatch match = data
					.getParcelableExtra("turn_based_match");

			if (match != null) {
				startMatch(match);
			}

			Log.d(Multiplayer.TAG, "Match = " + match);
		} else if (requestCode == RC_SELECT_PLAYERS) {
			// Returning from 'Select players to Invite' dialog

			if (responseCode != RESULT_OK) {
				// user canceled
				return;
			}
			
			setDifficultView(data);
			
		}
	}

	@Override
	public void onInvitationReceived(final Invitation invitation) {
		Log.i("Test", "onInvitationReceived");
		Toast.makeText(
				this,
				"An invitation has arrived from "
						+ invitation.getInviter().getDisplayName(), 2000)
				.show();
		
		buttonInvitation = (RelativeLayout)findViewById(R.id.buttonInvitation);
		// Off the main view (in a race, say) there is no button: the invitation waits in the inbox.
		if (buttonInvitation == null) {
			return;
		}
		// The invitation row is given full width and wrap-content height so it can be seen on the
		// main view.
		buttonInvitation.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		
		ListView list = (ListView) findViewById(R.id.listViewMatches);
		list.setAdapter(new InvitationAdapter(this));
		// Every row opens the dialog for the invitation that triggered this call, whichever
		// position is tapped.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
			Multiplayer.this.setAlertDialog(invitation);
			}
		});
	}

	/**
	 * Shows the inviter's name and icon in a dialog that cannot be dismissed by back or outside
	 * taps, so it closes only through accept or cancel.
	 */
	public void setAlertDialog(final Invitation invitation){
		String text = invitation.getInviter().getDisplayName();
		Uri image = invitation.getInviter().getIconImageUri();
		
		View layout = getLayoutInflater().inflate(R.layout.dialog_invitation, null);
		TextView playerText = (TextView) layout.findViewById(R.id.playerText);
		playerText.setText(text);
		ImageView imagePlayer = (ImageView) layout.findViewById(R.id.imagePlayer);
		imagePlayer.setImageURI(image);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getResources().getString(R.string.invitations));
		builder.setView(layout);
		
		builder.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// No result callback is attached here, so accepting does not itself call
					// startMatch.
					Games.TurnBasedMultiplayer
					.acceptInvitation(gamehelper.getApiClient(),
							invitation.getInvitationId());
				}
		}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
        		Games.TurnBasedMultiplayer.declineInvitation(gamehelper.getApiClient(), invitation.getInvitationId());
                dialog.cancel();
           }
        });
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	@Override
	public void onInvitationRemoved(String invitationId) {
	}

	@Override
	public void onTurnBasedMatchRemoved(String matchId) {
	}

	// This is the main function that gets called when players choose a match
	// from the inbox, or else create a match and want to start it.
	public void startMatch(TurnBasedMatch match) {
		Log.i("Test", "startMatch");
		// Without match data this player creates the match, so the locally chosen level and track
		// go into the turn data. Otherwise the stored ones are copied into CurrentTrack, so both
		// players load the same track.
		mTurnData = RaceTurn.unpersist(match.getData());
		
		if(match.getData() != null){
			CurrentTrack.level =  mTurnData.level;
			CurrentTrack.track = mTurnData.track;
		}else{
			mTurnData.level =  CurrentTrack.level;
			mTurnData.track = CurrentTrack.track;
		}
		

		// The order matters: loadTrack needs the level and track set above, initialize finds
		// buttons inside the dialogs that setDialogs creates, and loadSettings checks those
		// buttons.
		firstLoad = 2;
		getDimensions();
		loadTrack();
		setDialogs();
		initialize();
		loadSettings();

		gameView = new GameViewMulti(this, match, gamehelper);	
		setContentView(gameView);
		Log.i("winCoins:", String.valueOf(winCoins));
		Log.i("loseCoins:", String.valueOf(loseCoins));

		// Sends this player's start position and coin balance. The opponent's updateMatch uses
		// them at turnCounter 0 to place this car and compute the coin stakes.
		mTurnData.x = gameView.currentPosX;
		mTurnData.y = gameView.currentPosY;
		mTurnData.coins = Multiplayer.playerCoins;
		
		mMatch = match;

		String nextParticipantId = getNextParticipantId();
		
		// The first turn is handed on at once; processResult(UpdateMatchResult) handles the reply.
		Games.TurnBasedMultiplayer.takeTurn(gamehelper.getApiClient(),
				mMatch.getMatchId(), mTurnData.persist(), nextParticipantId)
				.setResultCallback(
						new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
							@Override
							public void onResult(
									TurnBasedMultiplayer.UpdateMatchResult result) {
								processResult(result);
							}
						});
	}

	public void updateMatch(TurnBasedMatch match) {
		// Match status is checked first (cancelled, expired, auto-matching, complete). The turn
		// status is checked only if none of those returned.
		int status = match.getStatus();
		int turnStatus = match.getTurnStatus();
		
		Log.i("Update:", "turnStatus: " + String.valueOf(turnStatus));
		Log.i("Update:", "Status: " + String.valueOf(status));

		switch (status) {
		case TurnBasedMatch.MATCH_STATUS_CANCELED:
			
			// The opponent cancelled, so this player is treated as the winner and gains winCoins.
			if (gameView != null) {
				gameView.checkpoint = 6;
				gameView.setTrans(true);
				gameView.gameOver = true;
				gameView.canceled = true;

				winGame();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						Multiplayer.this.setMainView();
					}
				}, SLEEP_TIME);
			}
			
			return;

		case TurnBasedMatch.MATCH_STATUS_EXPIRED:
			showWarning("Expired!", "This game is expired.  So sad!");
			return;

		case TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING:
			showWarning("Waiting for auto-match...",
					"We're still waiting for an automatch partner.");
			return;

		// With no game view, a completed match falls through to the turn status check below.
		// Otherwise the opponent who finished it left this player's result: a loss when the
		// opponent crossed the line first, else this player wins.
		case TurnBasedMatch.MATCH_STATUS_COMPLETE:
			if (gameView != null) {
				ParticipantResult result = match.getParticipant(match.getParticipantId(
						Games.Players.getCurrentPlayerId(gamehelper.getApiClient()))).getResult();
				boolean lost = result != null && result.getResult() == ParticipantResult.MATCH_RESULT_LOSS;
				if (!lost)
					gameView.checkpoint = 6;
				gameView.setTrans(true);
				gameView.gameOver = true;

				if (lost)
					loseGame();
				else
					winGame();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						Multiplayer.this.setMainView();
					}
				}, SLEEP_TIME);
				return;
			}
			break;
		}
		Log.i("Update:", "test");

		// OK, it's active. Check on turn status.
		switch (turnStatus) {
		case TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN:
			// Off the race (on the main view, say) there is nothing to move: the match waits in
			// the inbox.
			if (gameView == null) {
				break;
			}
			// Rebuilt from the opponent's latest turn, which holds their current position.
			mTurnData = RaceTurn.unpersist(match.getData());
			
			// A turn counter of 0 is the opponent's first placement. Their car is set without
			// movement, with last and current positions equal, and the stakes are worked out from
			// both balances.
			if (mTurnData.turnCounter == 0) {
				Log.i("Update:", "test-turncounter");
				gameView.lastComPosX = gameView.currentComPosX = mTurnData.x;
				gameView.lastComPosY = gameView.currentComPosY = mTurnData.y;
				calculateCoins(Multiplayer.playerCoins,mTurnData.coins);
				gameView.drawValid();
				gameView.drawAllMissing();
				return;
			}

			// The old current position becomes the last one before the new one is stored, so the
			// view can move the opponent between them.
			gameView.lastComPosX = gameView.currentComPosX;
			gameView.lastComPosY = gameView.currentComPosY;
			gameView.currentComPosX = mTurnData.x;
			gameView.currentComPosY = mTurnData.y;

			gameView.updateMatch();
			return;

		// Shows a warning, then falls through to the race-over check below.
		case TurnBasedMatch.MATCH_TURN_STATUS_INVITED:
			showWarning("Good inititative!", "Still waiting for invitations.\n\nBe patient!");
			break;
		}

		// Finish the match once the race is over.
		if (gameView != null && gameView.gameOver) {
							if (gameView.won()) {
								winGame();
							} else {
								loseGame();
							}
							Games.TurnBasedMultiplayer.finishMatch(
									gamehelper.getApiClient(), mMatch.getMatchId(), null, gameView.opponentResult())
									.setResultCallback(
											new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
												@Override
												public void onResult(
														TurnBasedMultiplayer.UpdateMatchResult result) {
													processResult(result);
												}
											});
							isDoingTurn = false;
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									Multiplayer.this.setMainView();
								}
							}, SLEEP_TIME);
		}
		// Early returns above skip this, so mTurnData is kept only on the cancelled, expired,
		// auto-matching, completed-race and my-turn paths.
		mTurnData = null;
	}

	private void loadSettings() {
		SharedPreferences settings = getSharedPreferences("Settings",
				MODE_PRIVATE);
		// A stored colour index from 0 to 4 picks one colour triple and checks its button; the
		// default 0 gives red. Any other value leaves the colours unchanged.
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
			trackColorIdPri = getResources()
					.getColor(R.color.track_violet_pri);
			trackColorIdSec = getResources()
					.getColor(R.color.track_violet_sec);
			break;
		}

		// A speed index from 0 to 2 maps to comSpeed 150, 350 or 500; the default 0 gives 150.
		switch (settings.getInt("Speed", 0)) {
		case 0:
			buttonSpeed1.setChecked(true);
			comSpeed = 150;
			break;
		case 1:
			buttonSpeed2.setChecked(true);
			comSpeed = 350;
			break;
		case 2:
			buttonSpeed3.setChecked(true);
			comSpeed = 500;
			break;
		}
	}

	private void getDimensions() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		Display display = getWindowManager().getDefaultDisplay();
		// The screen size and density are stored in CurrentTrack's static fields.
		CurrentTrack.screenWidth = display.getWidth();
		CurrentTrack.screenHeight = display.getHeight();
		CurrentTrack.densityDpi = metrics.densityDpi;

		Log.i("Heigth", String.valueOf(CurrentTrack.screenHeight));
		Log.i("Width", String.valueOf(CurrentTrack.screenWidth));
		Log.i("Dpi", String.valueOf((CurrentTrack.densityDpi)));
	}

	private void loadTrack() {
		// The file name joins the level, a literal "0" and the track; for example, level 2 and
		// track 7 give raw "track207" and drawable "trackfull207". Because the track is 0 to 9,
		// the name has a fixed shape.
		CurrentTrack.trackName = "track" + CurrentTrack.level + "0" + CurrentTrack.track;
		CurrentTrack.trackNameFull = "trackfull"+ CurrentTrack.level + "0" + CurrentTrack.track;
		CurrentTrack.trackId = getResources().getIdentifier(CurrentTrack.trackNameFull,
				"drawable",
				getPackageName());

		int id = getResources().getIdentifier(CurrentTrack.trackName, "raw",
				getPackageName());
		CSVReader reader = new CSVReader(new InputStreamReader(getResources()
				.openRawResource(id)));
		// On a read error only a log line is written, and stringList keeps whatever it held before
		// CurrentTrack.initialize runs.
		try {
			CurrentTrack.stringList = reader.readAll();
			Log.i("Read Success", "Read Success");
		} catch (IOException e) {
			Log.i("Read Error", "Read Error");
			e.printStackTrace();
		}

		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		CurrentTrack.initialize();
	}

	/**
	 * Toggles the overlays. If one is showing, the first of pause, colour and speed whose flag is
	 * set is hidden and the view resumes. If none is showing, the flagged colour or speed dialog
	 * is shown, or the pause dialog by default, and setTrans(true) marks the view.
	 */
	public void dialogState() {
		Log.i("Dialog:", "Start");
		if (dialogIsActive) {
			if (pausedialogIsActive) {
				pausedialogIsActive = false;
				pausedialog.hide();
			} else {
				if (colordialogIsActive) {
					colordialogIsActive = false;
					colordialog.hide();
				} else {
					if (speeddialogIsActive) {
						speeddialogIsActive = false;
						speeddialog.hide();
					}
				}
			}
			dialogIsActive = false;
			gameView.setTrans(false);
		} else {
			if (colordialogIsActive) {
				colordialog.show();
			} else {
				if (speeddialogIsActive) {
					speeddialog.show();
				} else {
					pausedialogIsActive = true;
					pausedialog.show();
				}
			}

			dialogIsActive = true;
			gameView.setTrans(true);
		}
		Log.i("Dialog_active:", String.valueOf(dialogIsActive));
		Log.i("Dialog_pause_active:", String.valueOf(pausedialogIsActive));
	}

	private void initialize() {
		// Must run after setDialogs, since every lookup here searches inside those dialogs.
		buttonContinue = (Button) pausedialog.findViewById(R.id.ButtonContinueMulti);
		buttonQuit = (Button) pausedialog.findViewById(R.id.ButtonQuitMulti);
		buttonContinue.setOnClickListener(this);
		buttonQuit.setOnClickListener(this);

		radioGroupColor = (RadioGroup) colordialog
				.findViewById(R.id.radioColor);
		radioGroupSpeed = (RadioGroup) speeddialog
				.findViewById(R.id.radioSpeed);
		// Both groups report to onCheckedChanged, which tells colour from speed by the checked
		// button's id.
		radioGroupColor.setOnCheckedChangeListener(this);
		radioGroupSpeed.setOnCheckedChangeListener(this);

		buttonColor1 = (RadioButton) colordialog.findViewById(R.id.color_1);
		buttonColor2 = (RadioButton) colordialog.findViewById(R.id.color_2);
		buttonColor3 = (RadioButton) colordialog.findViewById(R.id.color_3);
		buttonColor4 = (RadioButton) colordialog.findViewById(R.id.color_4);
		buttonColor5 = (RadioButton) colordialog.findViewById(R.id.color_5);
		buttonSpeed1 = (RadioButton) speeddialog.findViewById(R.id.speed_1);
		buttonSpeed2 = (RadioButton) speeddialog.findViewById(R.id.speed_2);
		buttonSpeed3 = (RadioButton) speeddialog.findViewById(R.id.speed_3);
	}

	private void setDialogs() {
		// Three full-screen translucent overlays are created hidden. Their dismissal goes to
		// onDismiss so dialogState's flags stay in step.
		pausedialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		colordialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		speeddialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		// Setting dialogview
		pausedialog.setContentView(R.layout.dialog_pause_multi);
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
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		// Each choice is saved at once under the same "Settings" keys and indexes that
		// loadSettings reads back.
		SharedPreferences settings = getSharedPreferences("Settings",
				MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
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
			trackColorIdPri = getResources()
					.getColor(R.color.track_violet_pri);
			trackColorIdSec = getResources()
					.getColor(R.color.track_violet_sec);

			editor.putInt("Color", 4);
			break;
			
		case R.id.speed_1:
			comSpeed = 150;
			editor.putInt("Speed", 0);
			break;
			
		case R.id.speed_2:
			comSpeed = 350;
			editor.putInt("Speed", 1);
			break;
			
		case R.id.speed_3:
			comSpeed = 500;
			editor.putInt("Speed", 2);
			break;
		}
		editor.commit();

		// Only a colour change redraws the race map, and only while a race view exists.
		if (radioGroup == radioGroupColor && gameView != null) {
			Log.i("change", "ok");
			gameView.setmap();
			gameView.drawValid();
		}

		// Example: startMatch sets 2, loadSettings' colour check lowers it to 1 and its speed
		// check to 0, and after that each choice closes the open dialog.
		if (firstLoad == 0) {
			dialogState();
		} else {
			firstLoad--;
		}
	}

	/**
	 * The dialog cannot be dismissed by back, and its OK button does nothing more than close it;
	 * each call replaces mAlertDialog.
	 */
	public void showWarning(String title, String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
 
		// set title
		alertDialogBuilder.setTitle(title).setMessage(message);
		// set dialog message
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		// create alert dialog
		mAlertDialog = alertDialogBuilder.create();
		// show it
		mAlertDialog.show();
	}
	
	private boolean checkStatusCode(TurnBasedMatch match, int statusCode) {
		// Only STATUS_OK returns true. Each other code shows a warning with its own string, and
		// unlisted codes also get a log line.
		switch (statusCode) {
		case GamesStatusCodes.STATUS_OK:
			return true;

		case GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_FAILED:
			showErrorMessage(match, statusCode,
					R.string.network_error_operation_failed);
			break;
		case GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED:
			showErrorMessage(match, statusCode,
					R.string.client_reconnect_required);
			break;
		case GamesStatusCodes.STATUS_INTERNAL_ERROR:
			showErrorMessage(match, statusCode, R.string.internal_error);
			break;
		case GamesStatusCodes.STATUS_MATCH_ERROR_ALREADY_REMATCHED:
			showErrorMessage(match, statusCode,
					R.string.match_error_already_rematched);
			break;
		case GamesStatusCodes.STATUS_MATCH_ERROR_INACTIVE_MATCH:
			showErrorMessage(match, statusCode,
					R.string.match_error_inactive_match);
			break;
		case GamesStatusCodes.STATUS_MATCH_ERROR_LOCALLY_MODIFIED:
			showErrorMessage(match, statusCode,
					R.string.match_error_locally_modified);
			break;
		case GamesStatusCodes.STATUS_MULTIPLAYER_ERROR_NOT_TRUSTED_TESTER:
			showErrorMessage(match, statusCode,
					R.string.status_multiplayer_error_not_trusted_tester);
			break;
		default:
			showErrorMessage(match, statusCode, R.string.unexpected_status);
			Log.d(Multiplayer.TAG, "Did not have warning or string to deal with: "
					+ statusCode);
		}

		return false;
	}

	public void showErrorMessage(TurnBasedMatch match, int statusCode,
			int stringId) {
		// The match and status code are not used; only the string resource is shown.
		showWarning("Warning", getResources().getString(stringId));
	}

	public void processResult(
			TurnBasedMultiplayer.UpdateMatchResult result) {
		// Handles takeTurn and finishMatch replies. A failed status shows a warning and leaves
		// isDoingTurn as it was, and updateMatch runs only when the turn is back with this player.
		TurnBasedMatch match = result.getMatch();
		if (checkStatusCode(match, result.getStatus().getStatusCode())) {
			isDoingTurn = (match.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN);
			Log.i("isDoingTurn:",String.valueOf(isDoingTurn));
			if (isDoingTurn) {
				updateMatch(match);
			}
			return;
		}

	}
	
	public String getNextParticipantId() {
		String playerId = Games.Players.getCurrentPlayerId(gamehelper
				.getApiClient());
		String myParticipantId = mMatch.getParticipantId(playerId);

		ArrayList<String> participantIds = mMatch.getParticipantIds();

		// Picks the participant after this player in list order. For ids [p1, p2] and this player
		// p1, the index is 1 and p2 is returned. For p2 the index is 2, which is out of range, so
		// p1 is returned when no auto-match slots are left and null otherwise.
		int desiredIndex = -1;
		
		for (int i = 0; i < participantIds.size(); i++){
			if (participantIds.get(i).equals(myParticipantId)) {
				desiredIndex = i + 1;
			}
		}

		if (desiredIndex < participantIds.size()) {
			return participantIds.get(desiredIndex);
		}
		
		if (mMatch.getAvailableAutoMatchSlots() <= 0) {
			// You've run out of automatch slots, so we start over.
			return participantIds.get(0);
		}else{
			// You have not yet fully automatched, so null will find a new
			// person to play against.
			return null;
		}
	}
	
		private void processResult(
				TurnBasedMultiplayer.CancelMatchResult result) {
			// A cancel reply only raises a warning on failure; it passes no match.
			if (!checkStatusCode(null, result.getStatus().getStatusCode())) {
				return;
			}
		}
		
		private void processResult(
				TurnBasedMultiplayer.LeaveMatchResult result) {
			TurnBasedMatch match = result.getMatch();
			if (!checkStatusCode(match, result.getStatus().getStatusCode())) {
				return;
			}
			isDoingTurn = (match.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN);
		}

		private void processResult(
				TurnBasedMultiplayer.InitiateMatchResult result) {
			// Starts the race only when the new match was created successfully.
			TurnBasedMatch match = result.getMatch();
			if (!checkStatusCode(match, result.getStatus().getStatusCode())) {
				return;
			}

			startMatch(match);
		}

		@Override
		public void onTurnBasedMatchReceived(TurnBasedMatch match) {
			Log.i("Test", "onTurnBasedMatchReceived");
			// Every update is passed on whatever its turn status, so cancelled and completed
			// matches still reach updateMatch.
			isDoingTurn = (match.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN);
			Log.i("isDoingTurn:",String.valueOf(isDoingTurn));
			updateMatch(match);
		}
		
	private void processStateLoaded(AppStateManager.StateLoadedResult result) {
		Log.i("Cloudsave","Ok");

		switch (result.getStatus().getStatusCode()) {
		case 0:
			// Code 0 parses the stored text as a decimal integer; non-numeric data makes parseInt
			// throw. A stored 0 is reset to 1000, as is code 2002. Any other code leaves
			// playerCoins unchanged and writes nothing back over the saved coins.
			playerCoins = Integer.parseInt(new String(result.getLocalData()));
			if (playerCoins == 0){
				playerCoins = 1000;
			}
			updateCoins();
			break;
		case 2002:
			playerCoins = 1000;
			updateCoins();
		}
		
		// Whatever the status code, the spinner is hidden and the balance and buttons are shown,
		// so choosing and the inbox only become clickable once this load has returned.
		loadingProgress.setVisibility(View.INVISIBLE);

		playerText.setVisibility(View.VISIBLE);
		playerCoinsText.setText(String.valueOf(playerCoins));
		playerCoinsText.setVisibility(View.VISIBLE);
		imageCoins.setVisibility(View.VISIBLE);
		
		RelativeLayoutButton buttonChoose = new RelativeLayoutButton(this,
				R.id.buttonChoose);
		RelativeLayoutButton buttonInvitation = new RelativeLayoutButton(this,
				R.id.buttonInvitation);

		buttonChoose.setOnClickListener(this);
		buttonInvitation.setOnClickListener(this);
	}
	
	public static void calculateCoins(int playerCoins, int comCoins){
		// The +100 favours the player: equal balances give diff 100, so winCoins is 100/20 + 5 =
		// 10 and loseCoins is 3. With 1000 against an opponent's 1500, diff is 600, so winCoins is
		// 35 and loseCoins is 3. With 1500 against 1000, diff is -400, -400/30 truncates to -13,
		// so loseCoins is 13 + 3 = 16 and winCoins is 5.
		int coinDiff = comCoins-playerCoins+100;
		
		if (coinDiff < 0){
			winCoins = 5;
			loseCoins = coinDiff/30 * -1;
			loseCoins += 3;
		}else{
			loseCoins = 3;
			winCoins = coinDiff/20;
			winCoins += 5;
		}
		
	}
	
	/**
	 * The new balance is saved to the cloud and the leaderboard at once.
	 */
	public void winGame(){
		playerCoins += winCoins;
		updateCoins();
	}
	
	/**
	 * No lower bound is applied, so repeated losses can take the balance below zero before it is
	 * saved.
	 */
	public void loseGame(){
		playerCoins -= loseCoins;
		updateCoins();
	}
	
	 private void processStateConflict(
	      AppStateManager.StateConflictResult result) {
		 Log.i("Cloudsave","Conflict!!");
		 // The conflict is always resolved by keeping the server's copy, which is then loaded.
		 byte[] resolvedData = result.getServerData();
		 // Once resolved, the loaded result goes through processStateLoaded like a normal load.
		 AppStateManager.resolve(
			        gamehelper.getApiClient(),
			        result.getStateKey(),
			        result.getResolvedVersion(),
			        resolvedData).setResultCallback(new ResultCallback<AppStateManager.StateResult>() {
			      @Override
			      public void onResult(AppStateManager.StateResult result) {
			        if (result.getLoadedResult() != null) {
			          processStateLoaded(result.getLoadedResult());
			        }
			      }
			    });
	 }
	 
	/**
	 * Writes the balance as decimal text to slot 0, which processStateLoaded parses, and submits
	 * it as a leaderboard score.
	 */
	public void updateCoins(){
		 AppStateManager.update(gamehelper.getApiClient(), 0, String
					.valueOf(playerCoins).getBytes());
		 Games.Leaderboards.submitScore(gamehelper.getApiClient(), Multiplayer.LEADERBOARD_ID, playerCoins);
	}
	
	 @Override
	    public void onDismiss(DialogInterface dialog) {
	    	Log.i("Test", "onDismiss");
	    	if(gameView != null)
	    	{
	    		  synchronized(gameView.getHolder())
	  	        {
	    		  dialogState();   

	  	        } 
	    	}else{
	    		dialogState();
	    	}
	

	    }
}
