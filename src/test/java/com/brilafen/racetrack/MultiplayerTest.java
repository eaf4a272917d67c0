/*
 * Robolectric tests of the turn-based multiplayer screen, driven through the GoogleApiClient that
 * MainActivity's game helper hands out after a delivered sign-in. start opens Multiplayer with
 * reset coin statics. race picks an opponent and the first difficulty tile and returns the
 * GameViewMulti shown as content. ready and move then play turns by drawing frames and touching
 * cells. Turns travel as RaceTurn bytes, and the coin balance is stored as decimal text in state
 * slot 0 and is also posted as a leaderboard score.
 */
package com.brilafen.racetrack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {
	/**
	 * The menu activity that start builds and signs in.
	 */
	private MainActivity main;
	/**
	 * Set by start from the game helper; tests push match events through it and read stored state
	 * and scores back from it.
	 */
	private GoogleApiClient server;

	@Test
	public void multiplayerFlow() throws Exception {
		Multiplayer m = start();
		main.findViewById(R.id.ButtonMulti).performClick();
		assertEquals(main.getString(R.string.not_available), ShadowToast.getTextOfLatestToast());
		assertEquals("racer@example.com", text(m, R.id.textPlayer));
		assertEquals("1000", text(m, R.id.playerCoins));

		GameViewMulti v = race(m, opponent("rival"));
		String id = m.mMatch.getMatchId();
		// Starting the race sends a first turn at once with this player's 1000 coins and start
		// row, which leaves the match on the opponent's turn.
		RaceTurn sent = RaceTurn.unpersist(server.getMatch(id).getData());
		assertEquals(1000, sent.coins);
		assertEquals(v.currentPosY, sent.y);
		assertEquals(TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN, server.getMatch(id).getTurnStatus());

		// An opponent with 800 coins sets the loss at 6 coins, by the formula checked in
		// calculateCoinsOnBothSidesOfItsBranch.
		int oppY = ready(v, 800);
		assertEquals(v.currentPosX, v.currentComPosX);
		assertEquals(oppY, v.currentComPosY);
		assertEquals(6, Multiplayer.loseCoins);
		// One step along the row toward the finish side is sent as turn 1 and ends this player's
		// turn.
		int dir = finishSide(v);
		int x = v.currentPosX + dir, y = v.currentPosY;
		move(v, x, y);
		sent = RaceTurn.unpersist(server.getMatch(id).getData());
		assertEquals(Arrays.asList(x, y, 1), Arrays.asList(sent.x, sent.y, sent.turnCounter));
		assertFalse(Multiplayer.isDoingTurn);
		frames(v, 2, 600);

		// The opponent's reply at column x is taken up at once: gamePlay becomes 4 and comCase 3,
		// the old opponent row is kept and the opponent column is set to x; ten frames later play
		// is back at 3, x is among the opponent's points and this player is to move.
		server.deliverOpponentTurn(id, turn(x, oppY, 1, 800));
		assertEquals(Arrays.asList(4, 3, oppY, x), Arrays.asList(v.gamePlay, v.comCase, v.lastComPosY, v.currentComPosX));
		frames(v, 10, 300);
		assertEquals(3, v.gamePlay);
		assertTrue(v.comxPoints.contains(x) && Multiplayer.isDoingTurn);

		m.onBackPressed();
		assertTrue(m.pausedialog.isShowing());
		m.buttonContinue.performClick();
		assertFalse(m.pausedialog.isShowing());
		shadowOf(m).clickMenuItem(R.id.action_color);
		assertTrue(m.colordialog.isShowing());
		m.buttonColor2.performClick();
		assertFalse(m.colordialog.isShowing());
		// The second colour button stores 1 under Color in the Settings preferences and picks the
		// blue track colour; the third speed button sets comSpeed to 500.
		assertEquals(1, m.getSharedPreferences("Settings", 0).getInt("Color", 0));
		assertEquals(m.getResources().getColor(R.color.track_blue), Multiplayer.trackColorId);
		shadowOf(m).clickMenuItem(R.id.action_speed);
		m.buttonSpeed3.performClick();
		assertFalse(m.speeddialog.isShowing());
		assertEquals(500, Multiplayer.comSpeed);

		m.onBackPressed();
		// Quitting mid-race cancels the match and costs the 6-coin loss, taking 1000 to 994; the
		// main view returns only after SLEEP_TIME, with its coin label showing the stored value.
		m.buttonQuit.performClick();
		idle();
		assertTrue(v.gameOver && v.canceled);
		assertEquals(TurnBasedMatch.MATCH_STATUS_CANCELED, server.getMatch(id).getStatus());
		assertEquals("994", new String(server.loadState(0)));
		assertNull(m.findViewById(R.id.textPlayer));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Multiplayer.SLEEP_TIME));
		assertEquals("994", text(m, R.id.playerCoins));

		shadowOf(m).clickMenuItem(R.id.action_leaderboard);
		assertEquals("Available soon..", ShadowToast.getTextOfLatestToast());

		// Each invitation gives one tile; the dialog's positive button accepts it and its negative
		// button declines it.
		Invitation inv = server.deliverInvitation("Rival");
		answer(m, "Rival", AlertDialog.BUTTON_POSITIVE);
		assertTrue(server.isAccepted(inv.getInvitationId()));
		inv = server.deliverInvitation("Other");
		answer(m, "Other", AlertDialog.BUTTON_NEGATIVE);
		assertTrue(server.isDeclined(inv.getInvitationId()));
	}

	@Test
	public void calculateCoinsOnBothSidesOfItsBranch() {
		// In each case the side the formula does not cover stays at the value start would set: a
		// win of 5 when the opponent is poorer, a loss of 3 when richer.
		Multiplayer.calculateCoins(1000, 800); // opponent poorer: coinDiff -100, a loss costs 100/30 + 3
		assertEquals(Arrays.asList(5, 6), Arrays.asList(Multiplayer.winCoins, Multiplayer.loseCoins));
		Multiplayer.calculateCoins(1000, 1200); // opponent richer: coinDiff 300, a win pays 300/20 + 5
		assertEquals(Arrays.asList(20, 3), Arrays.asList(Multiplayer.winCoins, Multiplayer.loseCoins));
	}

	@Test
	public void nextParticipantFollowsTheOrderAndAutoMatch() {
		Multiplayer m = start();
		race(m, opponent("rival")); // this player first
		// With this player first of two participants, the next id is p_2.
		assertEquals("p_2", m.getNextParticipantId());
		m.onBackPressed(); // still waiting: back cancels the match and returns to the main view
		idle();
		race(m, opponent().putExtra("min_automatch_players", 1).putExtra("max_automatch_players", 1));
		assertNull(m.getNextParticipantId()); // alone, with a free auto-match slot
		m.onBackPressed();
		idle();

		Invitation inv = server.deliverInvitation("Rival");
		answer(m, "Rival", AlertDialog.BUTTON_POSITIVE);
		// The accepted invitation's match id is looked up so that the match the inbox returns can
		// be compared with it.
		String id = server.getInvitationMatchId(inv.getInvitationId());
		m.findViewById(R.id.buttonInvitation).performClick(); // the inbox hands back the match
		shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("turn_based_match", server.getMatch(id)));
		idle();
		assertEquals(id, m.mMatch.getMatchId());
		assertEquals("p_1", m.getNextParticipantId()); // second of two, no slots: wraps
		assertEquals(TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN, server.getMatch(id).getTurnStatus());
	}

	@Test
	public void updateMatchEndsTheRaceByStatus() {
		Multiplayer m = start();
		GameViewMulti v = race(m, opponent("rival"));
		// Each status below is pushed while the race runs, and the stored coins carry over from
		// case to case: a win of 5 or a loss of 3 takes them through 1005, 1010, 1007, 1012 and
		// 1009.
		server.deliverMatchStatus(m.mMatch.getMatchId(), TurnBasedMatch.MATCH_STATUS_CANCELED);
		// A CANCELED status ends the race as canceled with checkpoint 6 and adds 5 coins, both in
		// the saved state and on the leaderboard.
		assertTrue(v.gameOver && v.canceled && v.checkpoint == 6);
		assertEquals("1005", new String(server.loadState(0)));
		assertEquals(1005, server.getScore(Multiplayer.LEADERBOARD_ID));
		toMainView(m);

		v = race(m, opponent("rival"));
		server.deliverMatchStatus(m.mMatch.getMatchId(), TurnBasedMatch.MATCH_STATUS_COMPLETE);
		assertTrue(v.gameOver && !v.canceled && v.checkpoint == 6);
		assertEquals(1010, server.getScore(Multiplayer.LEADERBOARD_ID));
		toMainView(m);

		v = race(m, opponent("rival")); // the opponent crossed the line first and finished: lost
		String me = m.mMatch.getParticipantId(Games.Players.getCurrentPlayerId(server));
		server.deliverMatchStatus(m.mMatch.getMatchId(), TurnBasedMatch.MATCH_STATUS_COMPLETE,
				new ParticipantResult(me, ParticipantResult.MATCH_RESULT_LOSS, ParticipantResult.PLACING_UNINITIALIZED));
		assertTrue(v.gameOver && v.checkpoint != 6);
		assertEquals("1007", new String(server.loadState(0)));
		toMainView(m);

		v = race(m, opponent("rival")); // over while it is not this player's turn: finished, won
		// Setting gameOver with checkpoint 6 gives the state of a finished race, so an ACTIVE
		// status makes this side complete the match.
		v.gameOver = true;
		v.checkpoint = 6;
		server.deliverMatchStatus(m.mMatch.getMatchId(), TurnBasedMatch.MATCH_STATUS_ACTIVE);
		idle();
		assertEquals(TurnBasedMatch.MATCH_STATUS_COMPLETE, server.getMatch(m.mMatch.getMatchId()).getStatus());
		assertEquals("1012", new String(server.loadState(0)));
		toMainView(m);

		v = race(m, opponent("rival")); // the same after a cut: lost
		// With cut also set, the same status counts as a loss, taking 1012 down to 1009.
		v.gameOver = v.cut = true;
		v.checkpoint = 6;
		server.deliverMatchStatus(m.mMatch.getMatchId(), TurnBasedMatch.MATCH_STATUS_ACTIVE);
		assertEquals("1009", new String(server.loadState(0)));
		toMainView(m);

		v = race(m, opponent("rival"));
		server.deliverMatchStatus(m.mMatch.getMatchId(), TurnBasedMatch.MATCH_STATUS_EXPIRED);
		// EXPIRED and AUTO_MATCHING only raise dialogs titled after the status; the race goes on
		// and no coins move.
		assertEquals("Expired!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		server.deliverMatchStatus(m.mMatch.getMatchId(), TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING);
		assertEquals("Waiting for auto-match...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(v.gameOver);
		assertEquals("1009", new String(server.loadState(0)));
	}

	@Test
	public void crossingTheLineWinsAfterCheckpointFiveAndCutsBefore() {
		Multiplayer m = start();
		GameViewMulti v = race(m, opponent("rival"));
		ready(v, 1000); // equal coins: a win pays 10
		v.checkpoint = 5;
		move(v, v.currentPosX + finishSide(v), v.currentPosY);
		// Past checkpoint 5, crossing the line is a win: the match completes, p_2 gets a loss, and
		// the main view comes back after SLEEP_TIME.
		assertTrue(v.gameOver && !v.cut);
		assertEquals("1010", new String(server.loadState(0)));
		assertEquals(TurnBasedMatch.MATCH_STATUS_COMPLETE, server.getMatch(m.mMatch.getMatchId()).getStatus());
		assertEquals(ParticipantResult.MATCH_RESULT_LOSS, server.getMatch(m.mMatch.getMatchId()).getParticipant("p_2").getResult().getResult());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Multiplayer.SLEEP_TIME));
		assertEquals("1010", text(m, R.id.playerCoins)); // the main view is back and set up

		m = start();
		v = race(m, opponent("rival"));
		ready(v, 1000);
		// At checkpoint 3 the same step is a cut: it costs the 3-coin loss and records a win for
		// p_2.
		v.checkpoint = 3;
		move(v, v.currentPosX + finishSide(v), v.currentPosY);
		assertTrue(v.gameOver && v.cut);
		assertEquals("997", new String(server.loadState(0)));
		assertEquals(ParticipantResult.MATCH_RESULT_WIN, server.getMatch(m.mMatch.getMatchId()).getParticipant("p_2").getResult().getResult());
	}

	@Test
	public void offTheRaceAnOpponentTurnAndAnInvitationWaitWithoutACrash() {
		Multiplayer m = start();
		// A match from before, in which the opponent moves while this player is on the main view.
		String id = server.createMatch(new ArrayList<String>(Arrays.asList("rival")), 0);
		// The match is left active with p_2 to move, so the later turn arrives while the main view
		// is shown, and that view must stay in place.
		server.updateMatch(id, TurnBasedMatch.MATCH_STATUS_ACTIVE, turn(5, 5, 0, 1000), "p_2");
		server.deliverOpponentTurn(id, turn(5, 6, 1, 1000));
		assertNotNull(m.findViewById(R.id.buttonChoose));

		GameViewMulti v = race(m, opponent("rival"));
		// During a race an invitation only shows a toast, and the race view stays as the content.
		server.deliverInvitation("Other");
		assertEquals("An invitation has arrived from Other", ShadowToast.getTextOfLatestToast());
		assertSame(v, ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0));
	}

	@Test
	public void cloudSaveKeepsTheCoinsOnALoadErrorAndTakesTheServerCopyOnAConflict() {
		Multiplayer m = start(); // a first start saves 1000
		Multiplayer.playerCoins = 0; // as after the app starts again
		// A load error must not overwrite the saved 1000 with the zeroed in-memory count.
		server.deliverStateError(GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_FAILED);
		m.setMainView();
		idle();
		assertEquals("1000", new String(server.loadState(0)));

		// On a conflict the server's copy, 1200, is taken and shown, and choosing an opponent
		// still launches an activity for a result.
		server.deliverStateConflict("1200".getBytes());
		m.setMainView();
		idle();
		assertEquals("1200", text(m, R.id.playerCoins));
		m.findViewById(R.id.buttonChoose).performClick();
		assertNotNull(shadowOf(m).getNextStartedActivityForResult());
	}

	private Multiplayer start() {
		// The coin statics outlive each activity, so they are reset: 0 coins, a win of 5, a loss
		// of 3 and no turn in progress.
		Multiplayer.playerCoins = 0;
		Multiplayer.winCoins = 5;
		Multiplayer.loseCoins = 3;
		Multiplayer.isDoingTurn = false;
		// An account of type com.google on the device supplies the player name shown on the
		// screen.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("racer@example.com", "com.google"));
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A successful sign-in makes MainActivity start Multiplayer; that intent is taken from the
		// shadow and built into the activity under test.
		MainActivity.gamehelper.deliverSignIn(true);
		server = MainActivity.gamehelper.getApiClient();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Multiplayer.class.getName(), started.getComponent().getClassName());
		Multiplayer m = Robolectric.buildActivity(Multiplayer.class, started).setup().get();
		idle();
		return m;
	}

	// Choose opponent, Play Games' screen answers with data, the first difficulty tile.
	private GameViewMulti race(Multiplayer m, Intent data) {
		// The activity started for a result is the opponent picker; returning data with RESULT_OK
		// starts the match, after which four difficulty tiles appear.
		m.findViewById(R.id.buttonChoose).performClick();
		shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
		idle();
		ListView tiles = (ListView) m.findViewById(R.id.listViewDiff);
		assertEquals(4, tiles.getCount());
		tiles.performItemClick(tiles.getChildAt(0), 0, 0);
		idle();
		// The race view replaces the content, so it is the first child of android.R.id.content.
		return (GameViewMulti) ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0);
	}

	// The opponent's first turn (on another lane row), then frames until the track is shown.
	private int ready(GameViewMulti v, int opponentCoins) {
		// The modulo keeps the opponent within the three rows counted from lane, one past the
		// player's: yArrow 10 and player row 13 give lane 12 and opponent row 14.
		int lane = v.yArrow + 2;
		int oppY = lane + (v.currentPosY - lane + 1) % 3;
		server.deliverOpponentTurn(v.match.getMatchId(), turn(v.currentPosX, oppY, 0, opponentCoins));
		// Forty frames, each followed by 500 ms of looper time, must bring the view to gamePlay 3,
		// which is asserted.
		frames(v, 40, 500);
		assertEquals(3, v.gamePlay);
		return oppY;
	}

	private void frames(GameViewMulti v, int n, long ms) {
		// Frames are drawn by hand onto a bitmap the size of the view, instead of through the loop
		// thread.
		Canvas canvas = new Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < n; i++) {
			v.onDraw(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		}
	}

	private static int finishSide(GameViewMulti v) {
		// Steps right when the track cell to the right of the car holds 6, and left otherwise.
		return CurrentTrack.list[v.currentPosX + 1][v.currentPosY] == 6 ? 1 : -1;
	}

	// Tap the cell (twice the same point: down and up), then Confirm.
	private static void move(GameViewMulti v, int x, int y) {
		// The point is x plus 1.5 cells of 20 times mult, less twice the density and the source
		// offset; mult 2 and x 3 give 180 before those offsets.
		float cell = 20 * v.mult;
		float px = (x + 1.5f) * cell - 2 * v.density - v.source.left;
		float py = (y + 1.5f) * cell - 2 * v.density - v.source.top;
		touch(v, MotionEvent.ACTION_DOWN, px, py);
		touch(v, MotionEvent.ACTION_UP, px, py);
		// Pressing the centre of the right card after the cell sends the chosen move.
		touch(v, MotionEvent.ACTION_DOWN, v.cardBoundsRight1.centerX(), v.cardBoundsRight1.centerY());
		touch(v, MotionEvent.ACTION_UP, v.cardBoundsRight1.centerX(), v.cardBoundsRight1.centerY());
	}

	private static void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.onTouchEvent(e);
		e.recycle();
	}

	/**
	 * The first tile of listViewMatches is the new-invitation row; tapping it opens a dialog
	 * naming the inviter, and the chosen button answers it.
	 */
	private void answer(Multiplayer m, String inviter, int button) {
		idle();
		ListView list = (ListView) m.findViewById(R.id.listViewMatches);
		View tile = list.getChildAt(0);
		assertEquals(m.getString(R.string.invitation_new), ((TextView) tile).getText().toString());
		list.performItemClick(tile, 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(inviter, ((TextView) dialog.findViewById(R.id.playerText)).getText().toString());
		dialog.getButton(button).performClick();
		idle();
	}

	private void toMainView(Multiplayer m) {
		// Waiting SLEEP_TIME lets the delayed switch back to the main view run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Multiplayer.SLEEP_TIME));
		assertNotNull(m.findViewById(R.id.buttonChoose));
	}

	private static Intent opponent(String... ids) {
		return new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<String>(Arrays.asList(ids)));
	}

	/**
	 * Builds a turn payload in the RaceTurn byte form that the match carries.
	 */
	private static byte[] turn(int x, int y, int turnCounter, int coins) {
		RaceTurn t = new RaceTurn();
		t.x = x;
		t.y = y;
		t.turnCounter = turnCounter;
		t.coins = coins;
		return t.persist();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
