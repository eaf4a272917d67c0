// Stand-in for Google Play Games services (not served by any registry here): in-memory, no network.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players {
	public String getCurrentPlayerId(GoogleApiClient client) {
		return client.getCurrentPlayerId();
	}
}
