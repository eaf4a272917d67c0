// Stand-in for Google Play Games services (not served by any registry here): in-memory, no network.
package com.google.android.gms.games.multiplayer;

/** One participant's result, left with a match when it is finished. */
public class ParticipantResult {
	public static final int MATCH_RESULT_UNINITIALIZED = -1;
	public static final int MATCH_RESULT_WIN = 0;
	public static final int MATCH_RESULT_LOSS = 1;
	public static final int PLACING_UNINITIALIZED = -1;

	private final String participantId;
	private final int result;

	public ParticipantResult(String participantId, int result, int placing) {
		this.participantId = participantId;
		this.result = result;
	}

	public String getParticipantId() {
		return participantId;
	}

	public int getResult() {
		return result;
	}
}
