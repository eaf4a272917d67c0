// Stand-in for Google Play Games services (not served by any registry here): in-memory, no network.
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

public class Participant {
	private final String displayName;
	private final Uri iconImageUri;

	public Participant(String displayName, Uri iconImageUri) {
		this.displayName = displayName;
		this.iconImageUri = iconImageUri;
	}

	public String getDisplayName() {
		return displayName;
	}

	// May be null: the stand-in has no player pictures.
	public Uri getIconImageUri() {
		return iconImageUri;
	}
}
