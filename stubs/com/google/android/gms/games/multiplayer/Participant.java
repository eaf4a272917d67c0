// Stand-in for Google Play Games services (not served by any registry here): in-memory, no network.
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

public class Participant {
	private final String displayName;
	private final Uri iconImageUri;
	private final ParticipantResult result;

	public Participant(String displayName, Uri iconImageUri) {
		this(displayName, iconImageUri, null);
	}

	public Participant(String displayName, Uri iconImageUri, ParticipantResult result) {
		this.displayName = displayName;
		this.iconImageUri = iconImageUri;
		this.result = result;
	}

	public String getDisplayName() {
		return displayName;
	}

	// May be null: the stand-in has no player pictures.
	public Uri getIconImageUri() {
		return iconImageUri;
	}

	// null until a finished match left a result for this participant.
	public ParticipantResult getResult() {
		return result;
	}
}
