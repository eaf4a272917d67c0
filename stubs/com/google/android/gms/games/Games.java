// Stand-in for Google Play Games services (not served by any registry here): in-memory, no network.
package com.google.android.gms.games;

import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

public final class Games {
	// Key of the invited player ids in the select-opponents screen's result Intent.
	public static final String EXTRA_PLAYER_IDS = "players";

	public static final Invitations Invitations = new Invitations();
	public static final TurnBasedMultiplayer TurnBasedMultiplayer = new TurnBasedMultiplayer();
	public static final Players Players = new Players();
	public static final Leaderboards Leaderboards = new Leaderboards();
}
