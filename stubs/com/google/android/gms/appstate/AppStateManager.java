// Stand-in for Google Play cloud save (AppStateManager; not served by any registry here): in-memory, no network.
// Never produces conflicts, but the conflict type exists because the app handles it.
package com.google.android.gms.appstate;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class AppStateManager {
	private static final int STATUS_OK = 0;
	private static final int STATUS_STATE_KEY_NOT_FOUND = 2002;

	public interface StateResult extends Result {
		StateConflictResult getConflictResult();

		StateLoadedResult getLoadedResult();
	}

	public interface StateLoadedResult extends Result {
		int getStateKey();

		byte[] getLocalData();
	}

	public interface StateConflictResult extends Result {
		int getStateKey();

		String getResolvedVersion();

		byte[] getLocalData();

		byte[] getServerData();
	}

	private static class Loaded implements StateResult, StateLoadedResult {
		private final int stateKey;
		private final byte[] data;

		Loaded(int stateKey, byte[] data) {
			this.stateKey = stateKey;
			this.data = data;
		}

		public Status getStatus() {
			return new Status(data == null ? STATUS_STATE_KEY_NOT_FOUND : STATUS_OK);
		}

		public StateConflictResult getConflictResult() {
			return null;
		}

		public StateLoadedResult getLoadedResult() {
			return this;
		}

		public int getStateKey() {
			return stateKey;
		}

		public byte[] getLocalData() {
			return data == null ? null : data.clone();
		}
	}

	public static PendingResult<StateResult> load(GoogleApiClient client, int stateKey) {
		return new PendingResult<StateResult>(new Loaded(stateKey, client.loadState(stateKey)));
	}

	public static void update(GoogleApiClient client, int stateKey, byte[] data) {
		client.updateState(stateKey, data);
	}

	public static PendingResult<StateResult> resolve(GoogleApiClient client, int stateKey, String resolvedVersion,
			byte[] resolvedData) {
		client.updateState(stateKey, resolvedData);
		return load(client, stateKey);
	}
}
