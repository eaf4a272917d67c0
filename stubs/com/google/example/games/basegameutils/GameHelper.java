// Stand-in for the Play Games sample sign-in helper (BaseGameUtils; not served by any registry here): no network.
// Holds one in-memory GoogleApiClient; sign-in only ends when a test calls deliverSignIn.
package com.google.example.games.basegameutils;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	private final GoogleApiClient client = new GoogleApiClient();
	private GameHelperListener listener;

	public GameHelper(Activity activity) {
	}

	public void setup(GameHelperListener listener) {
		this.listener = listener;
	}

	public GoogleApiClient getApiClient() {
		return client;
	}

	// Stand-in hook: ends a sign-in attempt and tells the listener (directly, on the calling thread).
	public void deliverSignIn(boolean succeeded) {
		if (succeeded) {
			listener.onSignInSucceeded();
		} else {
			listener.onSignInFailed();
		}
	}
}
