/*
 * Plays the two-player mode under Robolectric: view.player is true while blue is to move and false
 * while green is. Drawn text is captured the same way as in the single-player test. pick scrolls
 * the mover's map through its minimap, taps the cell on that side's half of the screen and
 * confirms with that side's card; frames then runs until gamePlay is 3 again. The activity
 * controller is kept so a test can drive pause and resume. Routes come from Tracks.fastestLine for
 * each side.
 */
package com.brilafen.racetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/** Two players on one device (GameActivityTwo, GameViewTwo): blue moves as player, green as its opponent. */
@RunWith(RobolectricTestRunner.class)
public class TwoPlayerTest {
	/**
	 * Kept so that a test can pause and resume the activity.
	 */
	private ActivityController<GameActivityTwo> controller;
	private GameActivityTwo game;
	private GameViewTwo view;
	private final List<String> shown = new ArrayList<String>();
	/**
	 * The bitmap is not kept because these tests read only the drawn texts.
	 */
	private final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)) {
		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			shown.add(text);
		}
	};

	@Test
	public void twoPlayersRaceInTurnsUntilOneFinishes() {
		open();
		List<int[]> blue = Tracks.fastestLine(view.currentPosX, view.currentPosY);
		List<int[]> green = Tracks.fastestLine(view.currentComPosX, view.currentComPosY);
		boolean blueFirst = view.player;
		// A tie goes to the side moving first: with 10 cells each and blue first, blue lands its
		// 10th move before green's 10th.
		boolean blueWins = blueFirst ? blue.size() <= green.size() : blue.size() < green.size();
		while (!view.gameOver) {
			boolean mover = view.player;
			// A side's turn counter equals the moves it has made, so it indexes that side's next
			// cell.
			int[] cell = (mover ? blue : green).get(mover ? view.currentTurn : view.currentComTurn);
			move(cell[0], cell[1]);
			// After each move either the game is over or the other side is to move.
			assertTrue(view.gameOver || view.player != mover);
		}
		// The winner needed exactly its route's cells; the loser is expected to stop at checkpoint
		// 5.
		assertEquals(blueWins ? blue.size() : green.size(), blueWins ? view.currentTurn : view.currentComTurn);
		assertEquals(blueWins ? 6 : 5, view.checkpoint);
		assertEquals(blueWins ? 5 : 6, view.checkpointCom);
		String win = game.getString(R.string.win), lose = game.getString(R.string.lose);
		// The upright card faces blue; the card turned round faces green and is drawn second.
		assertEquals(blueWins ? win : lose, shown.get(shown.indexOf(win) < shown.indexOf(lose) ? shown.indexOf(win) : shown.indexOf(lose)));

		// Next starts GameActivityTwo again; the track index advances only when blue won.
		tap(view.turnButtonRight);
		assertTrue(game.isFinishing());
		assertEquals(GameActivityTwo.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		assertEquals(blueWins ? 1 : 0, CurrentTrack.track);
	}

	@Test
	public void aSideWithNoCellLeftLosesAndEachSideKeepsItsOwnCheckpoints() {
		open();
		// Green is made the side to move; it stands beside checkpoint 3 on turn 1.
		view.player = false;
		int[] three = Tracks.find(3);
		view.currentComPosX = three[2];
		view.currentComPosY = three[3];
		view.currentComTurn = 1;
		move(three[0], three[1]);
		// Only green's checkpoint changes, and the turn passes to blue.
		assertEquals(3, view.checkpointCom);
		assertEquals(0, view.checkpoint);
		assertTrue(view.player);
		// Green waits at the checkpoint.
		view.speedComX = view.speedComY = 0;

		// Blue reaches the top row of the track at speed 3 upwards: when its turn comes again no
		// cell is left for it.
		int[] top = Tracks.topmost();
		view.currentPosX = top[0];
		view.currentPosY = top[1] + 3;
		view.speedY = -3;
		// Blue is set on turn 1 like green, after its position and speed.
		view.currentTurn = 1;
		move(top[0], top[1]);
		// Blue's landing alone does not end the game; the missing cell counts once blue is to move
		// again.
		assertFalse(view.gameOver);
		// Green stays where it is, which its zero speed allows.
		move(view.currentComPosX, view.currentComPosY);
		assertTrue(view.gameOver);
		String win = game.getString(R.string.win), lose = game.getString(R.string.lose);
		// The upright card faces blue and is drawn first, so lose before win means blue lost.
		assertTrue(shown.indexOf(lose) < shown.indexOf(win));
	}

	@Test
	public void withoutPremiumNextAfterBlueWinsHardTrack5DoesNotOpenLockedTrack6() {
		// Set here because this class resets premium before no test.
		MainActivity.premium = false;
		open(2, 4);
		view.player = true;
		int[] finish = Tracks.find(6);
		view.currentPosX = finish[2];
		view.currentPosY = finish[3];
		view.speedX = view.speedY = 0;
		// Checkpoint 5 beside the finish: one move onto the finish line wins for blue.
		view.checkpoint = 5;
		move(finish[0], finish[1]);
		assertTrue(view.gameOver);
		// Without premium, next leaves the activity open on track index 4.
		tap(view.turnButtonRight);
		assertFalse(game.isFinishing());
		assertEquals(4, CurrentTrack.track);

		MainActivity.premium = true;
		// With premium the same tap, with no redraw in between, finishes the activity and moves to
		// track index 5.
		tap(view.turnButtonRight);
		assertTrue(game.isFinishing());
		assertEquals(5, CurrentTrack.track);
		MainActivity.premium = false;
	}

	@Test
	public void backPausesAndTheColourItemRecoloursTheMap() {
		open();
		game.onBackPressed();
		Dialog pause = ShadowDialog.getLatestDialog();
		assertTrue(pause.isShowing() && view.trans);
		pause.findViewById(R.id.ButtonContinue).performClick();
		assertFalse(pause.isShowing() || view.trans);

		assertNotNull("the action bar holds the colour item", game.getActionBar());
		game.onOptionsItemSelected(new RoboMenuItem(R.id.action_color));
		Dialog colour = ShadowDialog.getLatestDialog();
		// The sixth colour button stores index 4 and is expected to paint track cells violet.
		colour.findViewById(R.id.color_5).performClick();
		assertFalse(colour.isShowing());
		assertEquals(4, game.getSharedPreferences("Settings", 0).getInt("Color", -1));
		int[] track = Tracks.find(2);
		assertEquals(game.getResources().getColor(R.color.track_violet), view.map.getPixel(track[0], track[1]));

		game.onBackPressed();
		// The pause dialog is reused, and Quit finishes the activity.
		pause.findViewById(R.id.ButtonQuit).performClick();
		assertTrue(game.isFinishing());
	}

	@Test
	public void theSideThatJustMovedCannotMoveAgainWhileItsMoveIsDrawn() {
		open();
		boolean blue = view.player;
		List<int[]> line = blue ? Tracks.fastestLine(view.currentPosX, view.currentPosY)
				: Tracks.fastestLine(view.currentComPosX, view.currentComPosY);
		// gamePlay 4 is the state while a move is drawn; view.player has not changed yet, so the
		// second pick is tried by the same side and is refused.
		assertTrue(pick(line.get(0)[0], line.get(0)[1]));
		assertEquals(4, view.gamePlay);
		assertFalse(pick(line.get(1)[0], line.get(1)[1]));
		// Once the move is drawn, the car is on the picked cell and the turn has passed.
		frames();
		assertEquals(line.get(0)[0], blue ? view.currentPosX : view.currentComPosX);
		assertEquals(!blue, view.player);
	}

	@Test
	public void thePauseDialogKeepsTheGameStoppedWhenTheAppComesBack() throws Exception {
		open();
		game.onBackPressed();
		// The pause dialog stays open across pause and resume.
		controller.pause().resume();
		// gameLoopThread is private, so it is reached by reflection.
		Field loop = GameViewTwo.class.getDeclaredField("gameLoopThread");
		loop.setAccessible(true);
		((Thread) loop.get(view)).join(1000);
		assertFalse(((Thread) loop.get(view)).isAlive());
		// Continue is what restarts the loop.
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonContinue).performClick();
		assertTrue(((Thread) loop.get(view)).isAlive());
		// Stops the running loop before the test ends.
		view.pauseThread();
	}

	private void open() {
		open(0, 0);
	}

	private void open(int level, int track) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Same menu path as the single-player test, but through the two-player button.
		main.findViewById(R.id.ButtonTwo).performClick();
		shadowOf((ListView) main.findViewById(R.id.listViewDiff)).performItemClick(level);
		shadowOf((ListView) main.findViewById(R.id.listView)).performItemClick(track);
		controller = Robolectric.buildActivity(GameActivityTwo.class, shadowOf(main).getNextStartedActivity()).setup();
		game = controller.get();
		view = (GameViewTwo) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		frames();
	}

	private void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		shown.clear();
		view.onDraw(canvas);
	}

	/** Draws frames as the game loop would until the game waits for a move. */
	private void frames() {
		// Up to 100 frames, 10 seconds of looper time, and it fails if the game is still not
		// waiting for a move.
		for (int i = 0; i < 100 && (i == 0 || view.gamePlay != 3); i++)
			frame();
		assertEquals(3, view.gamePlay);
	}

	private void move(int x, int y) {
		assertTrue("cell " + x + "," + y + " offered", pick(x, y));
		frames();
	}

	/**
	 * The side to move scrolls its map with a tap on its minimap, taps the cell and confirms it.
	 * Returns whether the cell was offered.
	 */
	private boolean pick(int x, int y) {
		// The side to move is read before any touch, because a confirmed move hands the turn over.
		boolean blue = view.player;
		float cell = 20 * view.mult;
		// The offset of the target cell's centre from the centre of source, in map pixels, divided
		// by divider gives the same offset in minimap pixels.
		float shiftX = ((x + 0.5f) * cell - view.source.exactCenterX()) / view.divider;
		float shiftY = ((y + 0.5f) * cell - view.source.exactCenterY()) / view.divider;
		// Blue touches its minimap at the border's centre plus the offset; green's half is turned
		// round, so its touch is the same point mirrored through the screen's centre.
		if (blue)
			touch(MotionEvent.ACTION_DOWN, view.border.exactCenterX() + shiftX, view.border.exactCenterY() + shiftY);
		else
			touch(MotionEvent.ACTION_DOWN, view.width - view.border.exactCenterX() - shiftX, view.height - view.border.exactCenterY() - shiftY);
		// One frame lets the map scroll before the cell is tapped.
		frame();
		Rect dest = blue ? view.destTop : view.destBottom;
		// Screen position of the cell centre: map pixel minus the origin of source plus the origin
		// of the mover's drawing rectangle, destTop for blue and destBottom for green.
		float px = (x + 0.5f) * cell - view.source.left + dest.left, py = (y + 0.5f) * cell - view.source.top + dest.top;
		touch(MotionEvent.ACTION_DOWN, px, py);
		touch(MotionEvent.ACTION_UP, px, py);
		// Read before confirming, while the selection still shows whether the cell was accepted.
		boolean offered = view.selectRound;
		// Blue confirms with the bottom-right card, green with the top-left one.
		tap(blue ? view.cardBoundsBottomRight : view.cardBoundsTopLeft);
		return offered;
	}

	private void tap(Rect button) {
		touch(MotionEvent.ACTION_DOWN, button.centerX(), button.centerY());
		touch(MotionEvent.ACTION_UP, button.centerX(), button.centerY());
	}

	private void touch(int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.onTouchEvent(event);
		event.recycle();
	}
}
