/*
 * Robolectric tests of the first-run intro in StartActivity and of the tutorial replayed from the
 * menu. They click through the intro pages and either wait in real time on the animation ticker or
 * advance the main looper's clock. They then check the firstStart flag in the Game preferences,
 * which decides whether the next StartActivity shows the intro again or finishes straight into
 * MainActivity. The click, text, prefs and started helpers are imported statically from MenuTest.
 */
package com.brilafen.racetrack;

import static com.brilafen.racetrack.MenuTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Intro and tutorial replay; the menu buttons the build issue asks for. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

	/** The 300 ms ticker is a real thread: wait real time, running its posts as they come. */
	static void waitFor(BooleanSupplier done, int maxMs) throws InterruptedException {
		// Polls every 20 ms, so maxMs 6000 allows up to 300 checks; after each sleep the main
		// looper is drained so the ticker's posted steps take effect before done is asked again.
		for (int i = 0; i < maxMs / 20 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Asked once more after the loop, because the loop can end by running out of rounds rather
		// than by done turning true.
		assertTrue("ticker too slow", done.getAsBoolean());
	}

	static void idle(int ms) {
		// idleFor moves the looper's clock forward and runs whatever falls due, with no real
		// waiting, unlike waitFor.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * The intro and the tutorial both open their animated page with the start_3 text shown and the
	 * image hidden.
	 */
	static void assertAnimatedPageStarts(Activity a) {
		assertEquals(a.getString(R.string.start_3), text(a, R.id.textView));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.imageView).getVisibility());
	}

	@Test
	public void introPagesThenOptOutOpensMenuNextTime() throws Exception {
		StartActivity s = Robolectric.buildActivity(StartActivity.class).setup().get();
		click(s, R.id.buttonStart1);
		assertAnimatedPageStarts(s);
		View text = s.findViewById(R.id.textView), image = s.findViewById(R.id.imageView);
		// step 12 (3.6 s): the first text has faded out (step 9) and the first image is shown
		waitFor(() -> image.getVisibility() == View.VISIBLE, 6000);
		assertEquals(View.INVISIBLE, text.getVisibility());
		assertTrue(((ProgressBar) s.findViewById(R.id.progressBar1)).getProgress() >= 12);

		// Thirty simulated seconds carry the intro past its timeout; afterwards buttonStart2 no
		// longer exists, while the checkbox and buttonStart3 do.
		idle(30000);
		assertNull(s.findViewById(R.id.buttonStart2));
		((CheckBox) s.findViewById(R.id.checkBox)).setChecked(true);
		click(s, R.id.buttonStart3);
		assertFalse(prefs().getBoolean("firstStart", true));
		assertTrue(s.isFinishing());
		Intent next = shadowOf(s).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// MainActivity is built from the intent the intro sent; each of the four entries must be a
		// RelativeLayoutButton whose second child holds its caption.
		MainActivity m = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		int[] ids = {R.id.ButtonSingle, R.id.ButtonTwo, R.id.ButtonMulti, R.id.ButtonLock};
		int[] texts = {R.string.single_player, R.string.two_player, R.string.multiplayer, R.string.buy_full_caption};
		for (int i = 0; i < 4; i++) {
			View b = m.findViewById(ids[i]);
			assertTrue(b instanceof RelativeLayoutButton);
			assertEquals(m.getString(texts[i]), ((TextView) ((ViewGroup) b).getChildAt(1)).getText().toString());
		}

		// With firstStart stored as false, a fresh StartActivity finishes at once and opens
		// MainActivity.
		StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertTrue(again.isFinishing());
		assertEquals(MainActivity.class.getName(), started(again));
	}

	@Test
	public void boxCheckedOnPage3ReachedByNextIsStillStoredAfterThe30sMark() {
		StartActivity s = Robolectric.buildActivity(StartActivity.class).setup().get();
		click(s, R.id.buttonStart1);
		idle(5000);
		click(s, R.id.buttonStart2);
		((CheckBox) s.findViewById(R.id.checkBox)).setChecked(true);
		idle(30000);
		click(s, R.id.buttonStart3);
		assertFalse(prefs().getBoolean("firstStart", true));
	}

	@Test
	public void introComesAgainWhenBoxLeftUnchecked() {
		// Clicking straight through the three buttons leaves the box unchecked, so no firstStart
		// key is written and the next start shows the first intro page again.
		StartActivity s = Robolectric.buildActivity(StartActivity.class).setup().get();
		click(s, R.id.buttonStart1);
		click(s, R.id.buttonStart2);
		click(s, R.id.buttonStart3);
		assertEquals(MainActivity.class.getName(), started(s));
		assertFalse(prefs().contains("firstStart"));

		StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertFalse(again.isFinishing());
		assertNotNull(again.findViewById(R.id.buttonStart1));
		assertNull(started(again));
	}

	@Test
	public void tutorialFromMenuAnimatesAndClosesByButtonOr30s() throws Exception {
		MainActivity m = menu();
		m.onOptionsItemSelected(new RoboMenuItem(R.id.tutorial));
		Intent intent = shadowOf(m).getNextStartedActivity();
		assertEquals(Tutorial.class.getName(), intent.getComponent().getClassName());

		Tutorial t = Robolectric.buildActivity(Tutorial.class, intent).setup().get();
		assertAnimatedPageStarts(t);
		waitFor(() -> ((ProgressBar) t.findViewById(R.id.progressBar1)).getProgress() > 0, 2000);
		click(t, R.id.buttonStart2);
		assertTrue(t.isFinishing());

		Tutorial t2 = Robolectric.buildActivity(Tutorial.class, intent).setup().get();
		// After 29 s the tutorial is still open and one more second closes it, so its timeout lies
		// between them; it writes nothing to the preferences.
		idle(29000);
		assertFalse(t2.isFinishing());
		idle(1000);
		assertTrue(t2.isFinishing());
		assertTrue(prefs().getAll().isEmpty());
	}
}
