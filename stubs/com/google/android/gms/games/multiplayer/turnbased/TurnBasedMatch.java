// Stand-in for Google Play Games services (not served by any registry here): in-memory, no network.
// An immutable snapshot of a match as this player sees it; Parcelable so it can travel in an Intent.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;

import java.util.ArrayList;

public class TurnBasedMatch implements Parcelable {
	public static final int MATCH_STATUS_AUTO_MATCHING = 0;
	public static final int MATCH_STATUS_ACTIVE = 1;
	public static final int MATCH_STATUS_COMPLETE = 2;
	public static final int MATCH_STATUS_EXPIRED = 3;
	public static final int MATCH_STATUS_CANCELED = 4;

	public static final int MATCH_TURN_STATUS_INVITED = 0;
	public static final int MATCH_TURN_STATUS_MY_TURN = 1;
	public static final int MATCH_TURN_STATUS_THEIR_TURN = 2;
	public static final int MATCH_TURN_STATUS_COMPLETE = 3;

	private final String matchId;
	private final int status;
	private final int turnStatus;
	private final byte[] data;
	private final ArrayList<String> playerIds;
	private final ArrayList<String> participantIds; // same order as playerIds
	private final int[] results; // same order; ParticipantResult.MATCH_RESULT_UNINITIALIZED for none
	private final int autoMatchSlots;

	public TurnBasedMatch(String matchId, int status, int turnStatus, byte[] data,
			ArrayList<String> playerIds, ArrayList<String> participantIds, int[] results, int autoMatchSlots) {
		this.matchId = matchId;
		this.status = status;
		this.turnStatus = turnStatus;
		this.data = data == null ? null : data.clone();
		this.playerIds = new ArrayList<String>(playerIds);
		this.participantIds = new ArrayList<String>(participantIds);
		this.results = results.clone();
		this.autoMatchSlots = autoMatchSlots;
	}

	public byte[] getData() {
		return data == null ? null : data.clone();
	}

	public String getMatchId() {
		return matchId;
	}

	public int getStatus() {
		return status;
	}

	public int getTurnStatus() {
		return turnStatus;
	}

	public String getParticipantId(String playerId) {
		int i = playerIds.indexOf(playerId);
		return i < 0 ? null : participantIds.get(i);
	}

	// The stand-in knows no names or pictures of match participants: the name is the id.
	public Participant getParticipant(String participantId) {
		int result = results[participantIds.indexOf(participantId)];
		return new Participant(participantId, null, result == ParticipantResult.MATCH_RESULT_UNINITIALIZED ? null
				: new ParticipantResult(participantId, result, ParticipantResult.PLACING_UNINITIALIZED));
	}

	public ArrayList<String> getParticipantIds() {
		return new ArrayList<String>(participantIds);
	}

	/**
	 * Gives the count set when the match was made; nothing here lowers it, since no one is ever
	 * auto-matched, unlike Play services, where it counts the slots still open.
	 */
	public int getAvailableAutoMatchSlots() {
		return autoMatchSlots;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(matchId);
		out.writeInt(status);
		out.writeInt(turnStatus);
		out.writeByteArray(data);
		out.writeStringList(playerIds);
		out.writeStringList(participantIds);
		out.writeIntArray(results);
		out.writeInt(autoMatchSlots);
	}

	public static final Parcelable.Creator<TurnBasedMatch> CREATOR = new Parcelable.Creator<TurnBasedMatch>() {
		public TurnBasedMatch createFromParcel(Parcel in) {
			return new TurnBasedMatch(in.readString(), in.readInt(), in.readInt(), in.createByteArray(),
					in.createStringArrayList(), in.createStringArrayList(), in.createIntArray(), in.readInt());
		}

		public TurnBasedMatch[] newArray(int size) {
			return new TurnBasedMatch[size];
		}
	};
}
