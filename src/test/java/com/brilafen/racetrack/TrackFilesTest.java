/*
 * Loads each of the 40 raw track files under the level and track name pattern the same way
 * GameActivity loads them, through opencsv and CurrentTrack.initialize. For each track it checks a
 * 44-cell grid, a five-cell start lane with the finish line beside it, three computer lines that
 * move legally and finish, and a route by Tracks.fastestLine that wins in under 44 turns. Summed
 * computer turns must fall strictly from each level to the next.
 */
package com.brilafen.racetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import au.com.bytecode.opencsv.CSVReader;

import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every shipped track loads as GameActivity loads it and can be raced by the rules. */
@RunWith(RobolectricTestRunner.class)
public class TrackFilesTest {

	@Test
	public void everyTrackHasALaneFinishCheckpointsAndComputerLinesThatFinish() throws Exception {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		int[] levelTurns = new int[4];
		for (int level = 0; level < 4; level++) {
			for (int track = 0; track < 10; track++) {
				// For example, level 2 and track 4 give the name track204.
				String name = "track" + level + "0" + track;
				CSVReader reader = new CSVReader(new InputStreamReader(resources.openRawResource(
						resources.getIdentifier(name, "raw", RuntimeEnvironment.getApplication().getPackageName()))));
				CurrentTrack.stringList = reader.readAll();
				reader.close();
				CurrentTrack.initialize();
				assertEquals(name, 44, CurrentTrack.width);
				int[][] list = CurrentTrack.list;
				int[] lane = firstLaneCell(list);
				// The finish line lies in the column right of the lane if x + 1 holds 6, otherwise
				// in the column to its left.
				int x = lane[0], y = lane[1], side = list[x + 1][y] == 6 ? x + 1 : x - 1;
				for (int row = y; row < y + 5; row++)
					assertTrue(name + " lane and finish line", list[x][row] == 1 && list[side][row] == 6);
				for (int line = 0; line < 3; line++)
					levelTurns[level] += computerTurns(name, list, x, y + 1 + line, CurrentTrack.comPlayer[2 * line], CurrentTrack.comPlayer[2 * line + 1]);
				// The route starts from y + 2, the middle of the five lane rows.
				assertTrue(name + " can be won", Tracks.fastestLine(x, y + 2).size() < 44);
			}
			// Strictly fewer turns than the level before, so equal totals fail.
			assertTrue("level " + level + " faster", level == 0 || levelTurns[level] < levelTurns[level - 1]);
		}
	}

	private static int[] firstLaneCell(int[][] list) {
		// Scans rows from the top and columns from the left, so the cell returned is the top of
		// the lane.
		for (int y = 0; y < 44; y++)
			for (int x = 0; x < 44; x++)
				if (list[x][y] == 1)
					return new int[] { x, y };
		throw new AssertionError("no start lane");
	}

	/** Drives a computer line by the player's rules; returns the turns it takes to finish. */
	private static int computerTurns(String name, int[][] list, int x, int y, int[] xs, int[] ys) {
		// Speed is the last move's displacement, starting at zero, as for the player.
		int vx = 0, vy = 0, checkpoint = 0;
		for (int turn = 0; turn < 44; turn++) {
			// An x of 0 ends the line; by then the line must have reached checkpoint 6.
			if (xs[turn] == 0) {
				assertEquals(name + " finished before it stops", 6, checkpoint);
				return turn;
			}
			// Each landing must lie within one cell of position plus speed on both axes: at (10,
			// 20) with speed (2, 0), x may be 11 to 13 and y 19 to 21.
			assertTrue(name + " legal move " + turn, Math.abs(xs[turn] - x - vx) <= 1 && Math.abs(ys[turn] - y - vy) <= 1);
			vx = xs[turn] - x;
			vy = ys[turn] - y;
			x = xs[turn];
			y = ys[turn];
			int value = list[x][y];
			// The first landing must be on the finish line; after that any value above 1 is
			// allowed, except the finish line while checkpoint is 3 or 4.
			assertTrue(name + " on the track " + turn, turn == 0 ? value == 6 : value > 1 && !(value == 6 && checkpoint > 2 && checkpoint < 5));
			// Landing on 3 always sets the checkpoint back to 3; from 3, the values 4, 5 and 6
			// only count in that order, so 3, 4, 5, 6 finishes.
			if (value == 3 || value == checkpoint + 1 && checkpoint > 2)
				checkpoint = value;
		}
		// Reached only if 44 turns pass without the line ending.
		throw new AssertionError(name + " computer never stops");
	}
}
