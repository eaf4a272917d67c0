// Stand-in for Google Play cloud save (AppStateManager; not served by any registry here): in-memory, no network.
// A load fails or meets a conflict only when a run or test sets one up with a GoogleApiClient hook.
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
		private final int error;

		Loaded(int stateKey, byte[] data, int error) {
			this.stateKey = stateKey;
			this.data = error == 0 ? data : null;
			this.error = error;
		}

		public Status getStatus() {
			return new Status(error != 0 ? error : data == null ? STATUS_STATE_KEY_NOT_FOUND : STATUS_OK);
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

	private static class Conflict implements StateResult, StateConflictResult {
		private final int stateKey;
		private final byte[] localData;
		private final byte[] serverData;

		Conflict(int stateKey, byte[] localData, byte[] serverData) {
			this.stateKey = stateKey;
			this.localData = localData;
			this.serverData = serverData;
		}

		public Status getStatus() {
			return new Status(STATUS_OK);
		}

		public StateConflictResult getConflictResult() {
			return this;
		}

		public StateLoadedResult getLoadedResult() {
			return null;
		}

		public int getStateKey() {
			return stateKey;
		}

		public String getResolvedVersion() {
			// A fixed value in this stub, where Play services returns the version the server gave
			// for this conflict.
			return "server";
		}

		public byte[] getLocalData() {
			return localData == null ? null : localData.clone();
		}

		public byte[] getServerData() {
			return serverData.clone();
		}
	}

	public static PendingResult<StateResult> load(GoogleApiClient client, int stateKey) {
		byte[] conflict = client.takeStateConflict();
		if (conflict != null) {
			return new PendingResult<StateResult>(new Conflict(stateKey, client.loadState(stateKey), conflict));
		}
		return new PendingResult<StateResult>(new Loaded(stateKey, client.loadState(stateKey), client.takeStateError()));
	}

	public static void update(GoogleApiClient client, int stateKey, byte[] data) {
		client.updateState(stateKey, data);
	}

	/**
	 * resolvedVersion is ignored here and resolvedData is stored at once before a fresh load,
	 * unlike Play services, which sends the version taken from the conflict to the server with the
	 * data.
	 */
	public static PendingResult<StateResult> resolve(GoogleApiClient client, int stateKey, String resolvedVersion,
			byte[] resolvedData) {
		client.updateState(stateKey, resolvedData);
		return load(client, stateKey);
	}
}
