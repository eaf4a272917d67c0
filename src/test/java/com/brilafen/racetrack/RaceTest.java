/*
 * Drives single-player races against the computer under Robolectric with the same touches a player
 * makes, and checks the results through the view's fields, the text of the last frame drawn and
 * the saved preferences. Each test opens a track through the menu with open. That fires the
 * surface callbacks and runs frames until the game waits for a move. move then centres the map,
 * taps a cell and confirms it, and frames lets the turn play out. Routes come from
 * Tracks.fastestLine. place puts the car anywhere, so a finish or a crash can be set up without
 * driving there.
 */
package com.brilafen.racetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/** The race against the computer (GameActivity, GameView) and its in-race dialogs. */
@RunWith(RobolectricTestRunner.class)
public class RaceTest {
	private GameActivity game;
	private GameView view;
	/** The texts of the last frame drawn. */
	private final List<String> shown = new ArrayList<String>();
	/**
	 * The canvas draws into this bitmap, so a read of a button's centre pixel shows whether that
	 * button was drawn.
	 */
	private final Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
	/**
	 * Text is captured and never rendered, so pixel checks never see text, and shown holds exactly
	 * the strings that were drawn.
	 */
	private final Canvas canvas = new Canvas(screen) {
		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			// frames clears shown before each draw, so the list only ever holds the texts of the
			// latest frame.
			shown.add(text);
		}
	};

	/**
	 * MainActivity.premium is static and some tests set it to true, so it is reset before each
	 * test to keep results independent of test order.
	 */
	@Before
	public void freeVersion() {
		MainActivity.premium = false;
	}

	@Test
	public void theComputerIsBeatenAndTheNextTrackOpens() {
		open(0, 0);
		// Each element is one landing cell, so the list's size is the number of turns the win
		// takes, and that count is expected as the saved best.
		List<int[]> line = Tracks.fastestLine(view.currentPosX, view.currentPosY);
		for (int[] cell : line)
			move(cell[0], cell[1]);
		assertTrue(shown.contains(string(R.string.win)));
		// A value of 6 means the finish line was crossed after checkpoints 3, 4 and 5.
		assertEquals(6, view.checkpoint);

		// After a win the right turn button acts as next: it saves the win flag, the best turns
		// and the level counter, then starts GameActivity on the following track.
		tap(view.turnButtonRight.centerX(), view.turnButtonRight.centerY());
		SharedPreferences save = game.getSharedPreferences("Game", Context.MODE_PRIVATE);
		assertTrue(save.getBoolean("Easy_0", false));
		assertEquals(line.size(), save.getInt("Best_Easy_0", 0));
		assertEquals(1, save.getInt("Easy", 0));
		assertTrue(game.isFinishing());
		Intent next = shadowOf(game).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, CurrentTrack.track);
	}

	@Test
	public void withoutPremiumNextAfterAWinOpensNoTrackTheListLocks() {
		// Each pair is {level, track} as passed to open; for these tracks the next one is locked
		// in the free version.
		int[][] hard5Expert1 = { { 2, 4 }, { 3, 0 } };
		for (int[] track : hard5Expert1) {
			open(track[0], track[1]);
			int[] finish = Tracks.find(6);
			// Standing beside the finish with checkpoint 5, one move onto the finish line wins.
			place(finish[2], finish[3], 5);
			move(finish[0], finish[1]);
			assertTrue(shown.contains(string(R.string.win)));
			// The pixel is taken while the free version draws no next button, so it can be
			// compared after premium is switched on.
			int noButton = screen.getPixel(view.turnButtonRight.centerX(), view.turnButtonRight.centerY());
			tap(view.turnButtonRight.centerX(), view.turnButtonRight.centerY());
			// Without premium the tap does nothing: the activity stays, nothing is started and the
			// static track index is unchanged.
			assertFalse(game.isFinishing());
			assertNull(shadowOf(game).getNextStartedActivity());
			assertEquals(track[1], CurrentTrack.track);

			// The redraw is needed before the pixel check, because the button only appears once a
			// frame is drawn with premium set.
			MainActivity.premium = true;
			view.onDraw(canvas);
			assertNotEquals(noButton, screen.getPixel(view.turnButtonRight.centerX(), view.turnButtonRight.centerY()));
			tap(view.turnButtonRight.centerX(), view.turnButtonRight.centerY());
			assertTrue(game.isFinishing());
			assertEquals(GameActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
			assertEquals(track[1] + 1, CurrentTrack.track);
			// Reset inside the loop so that the second track is again tried as the free version.
			MainActivity.premium = false;
		}
	}

	@Test
	public void backAndTheActionBarOpenThePauseColourAndSpeedDialogs() {
		open(0, 0);
		game.onBackPressed();
		Dialog pause = ShadowDialog.getLatestDialog();
		// The pause dialog and the view's trans flag are expected to go up and down together.
		assertTrue(pause.isShowing() && view.trans);
		pause.findViewById(R.id.ButtonContinue).performClick();
		assertFalse(pause.isShowing() || view.trans);

		game.onOptionsItemSelected(new RoboMenuItem(R.id.action_color));
		Dialog colour = ShadowDialog.getLatestDialog();
		// The fourth colour button stores index 2; the map bitmap is read at the first track
		// cell's coordinates, so one map pixel stands for one cell.
		colour.findViewById(R.id.color_3).performClick();
		assertFalse(colour.isShowing());
		assertEquals(2, game.getSharedPreferences("Settings", 0).getInt("Color", -1));
		int[] track = Tracks.find(2);
		assertEquals(game.getResources().getColor(R.color.track_orange), view.map.getPixel(track[0], track[1]));

		game.onOptionsItemSelected(new RoboMenuItem(R.id.action_speed));
		Dialog speed = ShadowDialog.getLatestDialog();
		// The first speed button stores 0, which is expected to give a computer speed of 150.
		speed.findViewById(R.id.speed_1).performClick();
		assertFalse(speed.isShowing());
		assertEquals(0, game.getSharedPreferences("Settings", 0).getInt("Speed", -1));
		assertEquals(150, GameActivity.comSpeed);

		// The same pause dialog object is shown again, so the earlier reference still reaches its
		// buttons.
		game.onBackPressed();
		pause.findViewById(R.id.ButtonRestart).performClick();
		assertTrue(game.isFinishing());
		assertEquals(GameActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void checkpointsCountInOrderAndTheFinishLineAfterThreeIsACut() {
		open(0, 0);
		// Checkpoint 4 reached before 3 is out of order and leaves the count at 0.
		int[] four = Tracks.find(4);
		place(four[2], four[3], 0);
		move(four[0], four[1]);
		assertEquals(0, view.checkpoint);
		int[] six = Tracks.find(6);
		// The finish line reached with only checkpoint 3 counts as a cut and ends the game;
		// afterwards no win flag is saved.
		place(six[2], six[3], 3);
		move(six[0], six[1]);
		assertTrue(view.cut && view.gameOver);
		assertTrue(shown.contains(string(R.string.gameovertext_1_cut)));
		tap(view.turnButtonLeft.centerX(), view.turnButtonLeft.centerY());
		assertTrue(game.isFinishing());
		assertFalse(game.getSharedPreferences("Game", 0).contains("Easy_0"));
	}

	@Test
	public void aCarWithNoCellLeftCrashes() {
		open(0, 0);
		// The top row of the track, reached at speed 3 upwards: the next block lies off the track.
		int[] top = Tracks.topmost();
		place(top[0], top[1] + 3, 0);
		// Set after place because place zeroes both speeds.
		view.speedY = -3;
		move(top[0], top[1]);
		assertTrue(view.gameOver);
		// A crash ends the game with turnValid false, and it shows the game-over text, not the win
		// text.
		assertFalse(view.turnValid);
		assertTrue(shown.contains(string(R.string.gameover)));
		assertFalse(shown.contains(string(R.string.win)));
	}

	@Test
	public void bestTurnsAreSavedOnlyForAWinBeforeTheComputerAndOnlyWhenBetter() {
		open(0, 0);
		// Checkpoint 6 makes quitGame treat the race as a win, so only currentTurn changes between
		// rounds.
		view.checkpoint = 6;
		int computerTurns = 0;
		// Row 2 * comIndex of comPlayer holds the computer's x coordinates and ends at the first
		// 0, so the loop counts the computer's turns.
		while (CurrentTrack.comPlayer[view.comIndex * 2][computerTurns] != 0)
			computerTurns++;
		SharedPreferences save = game.getSharedPreferences("Game", 0);
		// Traced in order: one turn slower than the computer saves nothing and leaves Easy at 0;
		// 20 saves 20 and sets Easy to 1; 25 is worse and keeps 20; 15 is better and saves 15.
		// Easy stays at 1 on repeated wins of the same track.
		int[] turns = { computerTurns + 1, 20, 25, 15 };
		int[] best = { 0, 20, 20, 15 };
		for (int i = 0; i < turns.length; i++) {
			view.currentTurn = turns[i];
			view.quitGame();
			assertEquals(best[i], save.getInt("Best_Easy_0", 0));
			assertEquals(i == 0 ? 0 : 1, save.getInt("Easy", 0));
		}
		assertEquals(1, MainActivity.easy);
	}

	@Test
	public void aTapOnTheMinimapCentresTheViewThereAndStays() {
		open(0, 0);
		// A tap at the minimap's centre should bring the border's centre there, within one density
		// unit, once 10 frames have passed.
		int x = view.littlemapRect.centerX(), y = view.littlemapRect.centerY();
		tap(x, y);
		for (int i = 0; i < 10; i++)
			frames();
		assertEquals(x, view.border.centerX(), view.density);
		assertEquals(y, view.border.centerY(), view.density);
	}

	@Test
	public void afterTheComputerCrashesAWinPastItsLastTurnIsShownAndSaved() {
		open(0, 0);
		// With the computer's first x coordinate set to 1, its first move is expected to end in a
		// crash.
		CurrentTrack.comPlayer[view.comIndex * 2][0] = 1;
		int[] first = Tracks.fastestLine(view.currentPosX, view.currentPosY).get(0);
		move(first[0], first[1]);
		assertTrue(view.comCrash);
		int[] finish = Tracks.find(6);
		place(finish[2], finish[3], 5);
		// place resets the turn to 1, so it is set afterwards; the winning move makes it 47, and
		// that is past the computer's last turn.
		view.currentTurn = 46;
		move(finish[0], finish[1]);
		assertTrue(shown.contains(string(R.string.win)));
		tap(view.turnButtonLeft.centerX(), view.turnButtonLeft.centerY());
		assertEquals(47, game.getSharedPreferences("Game", 0).getInt("Best_Easy_0", 0));
	}

	/** Opens a track from the menu as a player does and lets the loading screens pass. */
	private void open(int level, int track) {
		// Clicks the menu as a player does: single game, then the level list item, then the track
		// list item; the intent this starts opens GameActivity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.ButtonSingle).performClick();
		shadowOf((ListView) main.findViewById(R.id.listViewDiff)).performItemClick(level);
		shadowOf((ListView) main.findViewById(R.id.listView)).performItemClick(track);
		game = Robolectric.buildActivity(GameActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		view = (GameView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// The fake holder has no real surface, so each registered callback is told by hand that
		// the surface exists.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		frames();
		// gamePlay 3 is the state in which the game waits for the player's move.
		assertEquals(3, view.gamePlay);
	}

	/** Draws frames 100 ms apart, as the game loop would, until the game waits for a move. */
	private void frames() {
		// At least one frame is always drawn. Frames then go on until gamePlay is 3, up to 200
		// frames, which is 20 seconds of looper time.
		for (int i = 0; i < 200 && (i == 0 || view.gamePlay != 3); i++) {
			// Advancing the main looper's clock by 100 ms runs any delayed work that has come due
			// before the frame is drawn.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			shown.clear();
			view.onDraw(canvas);
		}
	}

	/**
	 * Puts the car at (x, y) standing still on turn 1 with the given checkpoint; callers that need
	 * a speed set it afterwards.
	 */
	private void place(int x, int y, int checkpoint) {
		view.currentPosX = x;
		view.currentPosY = y;
		view.speedX = view.speedY = 0;
		view.currentTurn = 1;
		view.checkpoint = checkpoint;
	}

	/** Centres the map with the centre button, taps the cell and confirms it. */
	private void move(int x, int y) {
		// A press and drag come first, then the centre button (moveRect) puts the map back on the
		// car, so the cell's screen position depends only on source.
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 100, 100);
		tap(view.moveRect.centerX(), view.moveRect.centerY());
		// One grid cell covers 20 * mult pixels of the map.
		float cell = 20 * view.mult;
		// Worked example: with mult 1, density 1 and source.left 0, cell x = 10 is tapped at
		// screen x (11.5 * 20) - 0 - 2 = 228.
		tap((x + 1.5f) * cell - view.source.left - 2 * view.density, (y + 1.5f) * cell - view.source.top - 2 * view.density);
		// selectRound together with lastX and lastY show that the tapped cell was accepted as a
		// move, not merely touched.
		assertTrue("cell " + x + "," + y + " offered", view.selectRound && view.lastX == x && view.lastY == y);
		// A press on the right card confirms the move; frames then plays the move and the
		// computer's reply until input is awaited again.
		touch(MotionEvent.ACTION_DOWN, view.cardBoundsRight1.centerX(), view.cardBoundsRight1.centerY());
		frames();
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void touch(int action, float x, float y) {
		// Down time and event time are both 0; the event goes back to the pool after use.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.onTouchEvent(event);
		event.recycle();
	}

	private String string(int id) {
		return game.getString(id);
	}
}
