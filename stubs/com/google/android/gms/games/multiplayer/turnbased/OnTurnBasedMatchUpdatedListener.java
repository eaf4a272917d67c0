// Stand-in for Google Play Games services (not served by any registry here): in-memory, no network.
package com.google.android.gms.games.multiplayer.turnbased;

public interface OnTurnBasedMatchUpdatedListener {
	void onTurnBasedMatchUpdated(int statusCode, TurnBasedMatch match);
}
