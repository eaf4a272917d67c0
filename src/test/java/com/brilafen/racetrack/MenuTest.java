/*
 * Robolectric tests of MainActivity's menu and of the lists it swaps in: difficulty, ten tracks
 * per level, About, the premium purchase and the interstitial ad. Progress is read from the Game
 * preferences: per-level counts under Easy, Medium, Hard and Expert, won tracks under Level_index
 * and best turns under Best_Level_index. IntroTest imports the static helpers defined here.
 */
package com.brilafen.racetrack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.*;
import android.widget.*;
import com.google.android.gms.ads.InterstitialAd;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import util.Paid;

/** Menu, difficulty and track lists, About, premium, ads; then the lock, progress and star rules. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * Level names in list order; they double as preference keys.
	 */
	static final String[] LEVEL = {"Easy", "Medium", "Hard", "Expert"};

	@Before
	public void reset() {
		// MainActivity and CurrentTrack keep this state in statics, so each test sets them back to
		// zeroed counts, fresh arrays of ten, level and track 0, and an empty Paid store.
		MainActivity.premium = false;
		MainActivity.easy = MainActivity.medium = MainActivity.hard = MainActivity.expert = 0;
		MainActivity.saveLevel = new boolean[10];
		MainActivity.saveLevelBest = new int[10];
		CurrentTrack.level = CurrentTrack.track = 0;
		Paid.clear();
	}

	@After
	public void clearStore() {
		// Cleared again afterwards so that a purchase added in one test cannot remain for the
		// next.
		Paid.clear();
	}

	static SharedPreferences prefs() {
		// The Game preference file in private mode, the one the activities under test read and
		// write.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Game", 0);
	}

	static MainActivity menu() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static String title(MainActivity m) {
		return m.getSupportActionBar().getTitle().toString();
	}

	/**
	 * Accepts an Activity or a View, so the same helpers work on a whole screen and on a single
	 * list tile.
	 */
	static View find(Object in, int id) {
		return in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
	}

	static String text(Object in, int id) {
		return ((TextView) find(in, id)).getText().toString();
	}

	static int res(Object in, int id) {
		// Returns the resource id the ImageView's drawable was created from, so pictures are
		// compared by id.
		return shadowOf(((ImageView) find(in, id)).getDrawable()).getCreatedFromResId();
	}

	static View tile(Activity a, int list, int pos) {
		ListView l = (ListView) a.findViewById(list);
		// Asks the adapter for a fresh row with no convertView, so a row can be checked even if
		// the ListView has not laid it out.
		return l.getAdapter().getView(pos, null, l);
	}

	static void tap(Activity a, int list, int pos) {
		// Goes through the ListView's item-click path, so the activity's own listener runs.
		shadowOf((ListView) a.findViewById(list)).performItemClick(pos);
	}

	static String started(Activity a) {
		// Returns null when nothing was started, which lets the locked-track checks expect null.
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void mainMenu() {
		MainActivity m = menu();
		assertEquals(m.getString(R.string.app_name), title(m));
		// Without premium the ad view shows the text Ad.
		assertEquals("Ad", text(m, R.id.adViewMain));
		Menu bar = shadowOf(m).getOptionsMenu();
		assertEquals(m.getString(R.string.about), bar.findItem(R.id.about).getTitle().toString());
		assertEquals(m.getString(R.string.tutorial), bar.findItem(R.id.tutorial).getTitle().toString());
		// The multiplayer button shows the not_available toast.
		click(m, R.id.ButtonMulti);
		assertEquals(m.getString(R.string.not_available), ShadowToast.getTextOfLatestToast());
		m.onBackPressed();
		assertTrue(m.isFinishing());
	}

	@Test
	public void difficultyListForOneAndTwoPlayers() {
		// Stored counts of 10, 3, none and 2 add up to 15 of the 40 tracks; only Easy, with all
		// 10, gets star_win, and the header keeps the plain star.
		prefs().edit().putInt("Easy", 10).putInt("Medium", 3).putInt("Expert", 2).commit();
		MainActivity m = menu();
		click(m, R.id.ButtonSingle);
		assertEquals(m.getString(R.string.single_player), title(m));
		assertEquals("15 of 40", text(m, R.id.diff_text_of));
		assertEquals(R.drawable.star, res(m, R.id.diff_image));
		assertEquals("Ad", text(m, R.id.adViewDifficult));
		int[] count = {10, 3, 0, 2};
		int[] colour = {R.color.orange, R.color.green, R.color.blue, R.color.black};
		for (int i = 0; i < 4; i++) {
			View t = tile(m, R.id.listViewDiff, i);
			assertEquals(LEVEL[i], text(t, R.id.diff_text));
			assertEquals(count[i] + " of 10", text(t, R.id.diff_text_of));
			// Each level has one colour on both its name and its bar: orange, green, blue and
			// black in order.
			assertEquals(m.getColor(colour[i]), ((TextView) find(t, R.id.diff_text)).getCurrentTextColor());
			assertEquals(m.getColor(colour[i]), ((ColorDrawable) ((ImageView) find(t, R.id.barImage)).getDrawable()).getColor());
			assertEquals(i == 0 ? R.drawable.star_win : R.drawable.star, res(t, R.id.diff_image));
		}
		m.onBackPressed();
		click(m, R.id.ButtonTwo);
		assertEquals(m.getString(R.string.two_player), title(m));
	}

	@Test
	public void trackListOpensTheRaceOfTheGameMode() {
		// Medium_4 marks the fifth Medium track as won with a best of 17 turns, so that tile shows
		// Track 5, the track104 picture and star_win.
		prefs().edit().putBoolean("Medium_4", true).putInt("Best_Medium_4", 17).commit();
		MainActivity m = menu();
		click(m, R.id.ButtonSingle);
		tap(m, R.id.listViewDiff, 1);
		assertEquals(10, ((ListView) m.findViewById(R.id.listView)).getAdapter().getCount());
		View t = tile(m, R.id.listView, 4);
		assertEquals("Track 5", text(t, R.id.grid_text));
		assertEquals("Best turns: 17", text(t, R.id.text_best));
		assertEquals(R.drawable.track104, res(t, R.id.grid_image));
		assertEquals(R.drawable.star_win, res(t, R.id.starView));
		// Tapping position 7 opens GameActivity and leaves 7 in CurrentTrack.track.
		tap(m, R.id.listView, 7);
		assertEquals(GameActivity.class.getName(), started(m));
		assertEquals(7, CurrentTrack.track);
		// Back goes one list at a time: from the track list to the difficulty list, then to the
		// menu.
		m.onBackPressed();
		assertNotNull(m.findViewById(R.id.listViewDiff));
		m.onBackPressed();
		click(m, R.id.ButtonTwo);
		tap(m, R.id.listViewDiff, 0);
		tap(m, R.id.listView, 0);
		// In two-player mode the same taps open GameActivityTwo instead.
		assertEquals(GameActivityTwo.class.getName(), started(m));
	}

	@Test
	public void aboutShowsCodeOnThirdTapAndCheckGrantsNothing() {
		MainActivity m = menu();
		m.onOptionsItemSelected(new RoboMenuItem(R.id.about));
		Intent intent = shadowOf(m).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		EditText code = (EditText) a.findViewById(R.id.editText);
		// The tap counter is the first child of the code field's parent; two taps leave the check
		// button hidden, and the third shows it along with the field.
		View counter = ((ViewGroup) code.getParent()).getChildAt(0), check = a.findViewById(R.id.buttonCheck);
		counter.performClick();
		counter.performClick();
		assertEquals(View.INVISIBLE, check.getVisibility());
		counter.performClick();
		assertEquals(View.VISIBLE, check.getVisibility());
		assertEquals(View.VISIBLE, code.getVisibility());
		// The code 1234 closes About but grants premium neither in memory nor in storage.
		code.setText("1234");
		check.performClick();
		assertTrue(a.isFinishing());
		assertFalse(MainActivity.premium);
		assertFalse(prefs().getBoolean("premium", false));
	}

	@Test
	public void premiumOnlyFromAPaidPurchaseAndTheStoredFlag() {
		// A true value held only in memory is overwritten when the menu starts, so premium has to
		// come from storage or a purchase.
		MainActivity.premium = true; // left in memory, not stored
		MainActivity m = menu();
		assertFalse(MainActivity.premium); // and the inventory query at start keeps it so
		click(m, R.id.ButtonLock);
		assertFalse(MainActivity.premium || prefs().getBoolean("premium", false));
		// Once Paid.add has run, the same button sets premium in memory and in the Game
		// preferences; clearing Paid afterwards shows that the next menu reads the stored flag.
		Paid.add();
		click(m, R.id.ButtonLock);
		assertTrue(MainActivity.premium && prefs().getBoolean("premium", false));
		Paid.clear();

		MainActivity p = menu();
		assertTrue(MainActivity.premium);
		assertEquals(p.getString(R.string.buy_full_caption_yes), text(p, R.id.textViewBuy));
		// With premium the ad view is emptied and collapsed to height 0, on the menu and on the
		// difficulty screen, and the last Expert track opens at full alpha.
		assertEquals("", text(p, R.id.adViewMain));
		assertEquals(0, p.findViewById(R.id.adViewMain).getLayoutParams().height);
		click(p, R.id.ButtonSingle);
		assertEquals(0, p.findViewById(R.id.adViewDifficult).getLayoutParams().height);
		tap(p, R.id.listViewDiff, 3);
		assertEquals(255, ((ImageView) find(tile(p, R.id.listView, 9), R.id.grid_image)).getImageAlpha());
		tap(p, R.id.listView, 9);
		assertEquals(GameActivity.class.getName(), started(p));
	}

	@Test
	public void interstitialOnEveryReturnUnlessPremium() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		InterstitialAd ad = MainActivity.interstitial;
		assertEquals(0, ad.getShownCount());
		click(c.get(), R.id.ButtonSingle);
		// Each stop and restart after leaving the menu shows the interstitial once, here twice in
		// all, keeps it loaded and leaves the difficulty list in place.
		c.pause().stop().restart().start().resume();
		assertEquals(1, ad.getShownCount());
		assertTrue(ad.isLoaded());
		assertNotNull(c.get().findViewById(R.id.listViewDiff));
		c.pause().stop().restart().start().resume();
		assertEquals(2, ad.getShownCount());

		// With the premium flag stored, a new activity's interstitial is not shown after the same
		// cycle.
		prefs().edit().putBoolean("premium", true).commit();
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().restart().start().resume();
		assertEquals(0, MainActivity.interstitial.getShownCount());
	}

	@Test
	public void lockRuleOfLevelsAndPositions() {
		MainActivity m = menu();
		click(m, R.id.ButtonSingle);
		for (int level = 0; level < 4; level++) {
			tap(m, R.id.listViewDiff, level);
			for (int pos = 0; pos < 10; pos++) {
				String at = "level " + level + " track " + pos;
				// Without premium, Hard locks positions 5 to 9 and Expert every position but 0;
				// Easy and Medium stay open.
				boolean locked = level == 2 && pos > 4 || level == 3 && pos > 0;
				View t = tile(m, R.id.listView, pos);
				// A locked tile draws its picture at alpha 128 with a transparent name, and a tap
				// shows the premium toast instead of starting a race.
				assertEquals(at, locked ? 128 : 255, ((ImageView) find(t, R.id.grid_image)).getImageAlpha());
				assertEquals(at, locked, ((TextView) find(t, R.id.grid_text)).getCurrentTextColor() == Color.TRANSPARENT);
				int toasts = ShadowToast.shownToastCount();
				tap(m, R.id.listView, pos);
				assertEquals(at, locked ? null : GameActivity.class.getName(), started(m));
				assertEquals(at, locked ? toasts + 1 : toasts, ShadowToast.shownToastCount());
				if (locked)
					assertEquals(m.getString(R.string.premium), ShadowToast.getTextOfLatestToast());
			}
			m.onBackPressed();
		}
		// Tapping locked tracks must not grant premium.
		assertFalse(MainActivity.premium || prefs().getBoolean("premium", false));
	}

	@Test
	public void progressCountsAndStars() {
		SharedPreferences.Editor e = prefs().edit();
		// Each level wins the track at its own index, with a best of 20 plus that index; Medium
		// counts 9 and the others 10, giving 39 of 40.
		for (int l = 0; l < 4; l++)
			e.putBoolean(LEVEL[l] + "_" + l, true).putInt("Best_" + LEVEL[l] + "_" + l, 20 + l).putInt(LEVEL[l], l == 1 ? 9 : 10);
		e.commit();
		MainActivity m = menu();
		click(m, R.id.ButtonSingle);
		assertEquals("39 of 40", text(m, R.id.diff_text_of));
		assertEquals(R.drawable.star, res(m, R.id.diff_image));
		for (int l = 0; l < 4; l++)
			assertEquals(LEVEL[l], l == 1 ? R.drawable.star : R.drawable.star_win, res(tile(m, R.id.listViewDiff, l), R.id.diff_image));
		for (int l = 0; l < 4; l++) {
			tap(m, R.id.listViewDiff, l);
			for (int pos = 0; pos < 10; pos++) {
				View t = tile(m, R.id.listView, pos);
				// Only the won track shows star_win; its best-turns field reports -1, meaning no
				// pixel limit is set, while unwon ones report 0.
				assertEquals(LEVEL[l] + pos, pos == l ? R.drawable.star_win : R.drawable.star, res(t, R.id.starView));
				// an unwon track hides its best turns
				assertEquals(LEVEL[l] + pos, pos == l ? -1 : 0, ((TextView) find(t, R.id.text_best)).getMaxHeight());
			}
			assertEquals("Best turns: " + (20 + l), text(tile(m, R.id.listView, l), R.id.text_best));
			m.onBackPressed();
		}
		// Raising Medium to 10 and reopening the list gives 40 of 40 and star_win on the header,
		// so the header star needs every track.
		prefs().edit().putInt("Medium", 10).commit();
		m.onBackPressed();
		click(m, R.id.ButtonSingle);
		assertEquals("40 of 40", text(m, R.id.diff_text_of));
		assertEquals(R.drawable.star_win, res(m, R.id.diff_image));
	}
}
