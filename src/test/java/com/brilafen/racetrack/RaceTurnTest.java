/*
 * Checks that RaceTurn.persist writes its six fields as a JSON object in UTF-16 bytes, so that
 * org.json can read coins straight from them, and that unpersist restores every field. Passing
 * null to unpersist is expected to give a turn with all six fields at zero.
 */
package com.brilafen.racetrack;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RaceTurnTest {

	@Test
	public void persistRoundTripsAsUtf16JsonAndNullGivesAnEmptyTurn() throws Exception {
		RaceTurn turn = new RaceTurn();
		turn.x = 12;
		turn.y = 31;
		turn.level = 2;
		turn.track = 7;
		turn.turnCounter = 5;
		turn.coins = 987;
		byte[] bytes = turn.persist();
		// The bytes are decoded as UTF-16; any other charset would not give parseable JSON.
		JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_16));
		assertEquals(987, json.getInt("coins"));

		RaceTurn back = RaceTurn.unpersist(bytes);
		assertEquals(Arrays.asList(12, 31, 2, 7, 5, 987),
				Arrays.asList(back.x, back.y, back.level, back.track, back.turnCounter, back.coins));
		RaceTurn empty = RaceTurn.unpersist(null);
		assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0),
				Arrays.asList(empty.x, empty.y, empty.level, empty.track, empty.turnCounter, empty.coins));
	}
}
