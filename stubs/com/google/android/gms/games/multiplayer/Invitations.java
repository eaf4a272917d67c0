// Stand-in for Google Play Games services (not served by any registry here): in-memory, no network.
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.common.api.GoogleApiClient;

public class Invitations {
	public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
		client.setInvitationListener(listener);
	}
}
