// Stand-in for Google Play Games services (not served by any registry here): in-memory, no network.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.api.GoogleApiClient;

public class Leaderboards {
	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		client.submitScore(leaderboardId, score);
	}
}
