// Stand-in for Google Play Games services (not served by any registry here): in-memory, no network.
// One client is the whole "server". No opponent plays by itself: the deliver... hooks play the other side.
package com.google.android.gms.common.api;

import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {

	private static class Match {
		final ArrayList<String> playerIds = new ArrayList<String>(); // participant "p_<i+1>" is playerIds[i]
		int status = TurnBasedMatch.MATCH_STATUS_ACTIVE;
		byte[] data;
		String pendingParticipantId; // whose turn it is; null for nobody yet
		int autoMatchSlots;
		boolean invited; // this player is invited and has not accepted
		final Map<String, Integer> results = new HashMap<String, Integer>(); // left when finished
	}

	private static final String PLAYER_ID = "me";

	private final Map<String, Match> matches = new HashMap<String, Match>();
	private final Map<String, String> invitationMatchIds = new HashMap<String, String>();
	private final Map<Integer, byte[]> states = new HashMap<Integer, byte[]>();
	private final Map<String, Long> scores = new HashMap<String, Long>();
	private int stateError; // the status the next cloud load fails with; 0 for none
	private byte[] stateConflict; // the server's copy the next cloud load conflicts with, or null
	private OnInvitationReceivedListener invitationListener;
	private OnTurnBasedMatchUpdateReceivedListener matchListener;
	private int nextId = 1;

	// Server side, called by the Games and AppStateManager stand-ins.

	public String getCurrentPlayerId() {
		return PLAYER_ID;
	}

	public void setInvitationListener(OnInvitationReceivedListener listener) {
		invitationListener = listener;
	}

	public void setMatchListener(OnTurnBasedMatchUpdateReceivedListener listener) {
		matchListener = listener;
	}

	public String createMatch(ArrayList<String> invitedPlayerIds, int autoMatchSlots) {
		Match m = new Match();
		m.playerIds.add(PLAYER_ID);
		m.playerIds.addAll(invitedPlayerIds);
		m.pendingParticipantId = "p_1";
		m.autoMatchSlots = autoMatchSlots;
		matches.put("match_" + nextId, m);
		return "match_" + nextId++;
	}

	// Status ACTIVE takes a turn; any other status ends the match, data kept, results left. Only an
	// active, accepted match changes. Returns a GamesStatusCodes value.
	public int updateMatch(String matchId, int status, byte[] data, String pendingParticipantId,
			ParticipantResult... results) {
		Match m = matches.get(matchId);
		if (m == null || m.status != TurnBasedMatch.MATCH_STATUS_ACTIVE || m.invited) {
			return GamesStatusCodes.STATUS_MATCH_ERROR_INACTIVE_MATCH;
		}
		m.status = status;
		if (status == TurnBasedMatch.MATCH_STATUS_ACTIVE) {
			m.data = data == null ? null : data.clone();
			m.pendingParticipantId = pendingParticipantId;
		}
		for (ParticipantResult result : results) {
			m.results.put(result.getParticipantId(), result.getResult());
		}
		return GamesStatusCodes.STATUS_OK;
	}

	// accept == false declines. Returns false when no such invitation is open.
	public boolean answerInvitation(String invitationId, boolean accept) {
		Match m = matches.get(invitationMatchIds.get(invitationId));
		if (m == null || !m.invited || m.status != TurnBasedMatch.MATCH_STATUS_ACTIVE) {
			return false;
		}
		m.invited = !accept;
		if (!accept) {
			m.status = TurnBasedMatch.MATCH_STATUS_CANCELED;
		}
		return true;
	}

	// Consumed by a cloud load: a failure status set with deliverStateError, else 0.
	public int takeStateError() {
		int error = stateError;
		stateError = 0;
		return error;
	}

	// Consumed by a cloud load: the server copy set with deliverStateConflict, else null.
	public byte[] takeStateConflict() {
		byte[] conflict = stateConflict;
		stateConflict = null;
		return conflict;
	}

	public byte[] loadState(int stateKey) {
		byte[] data = states.get(stateKey);
		return data == null ? null : data.clone();
	}

	public void updateState(int stateKey, byte[] data) {
		states.put(stateKey, data == null ? null : data.clone());
	}

	// Like a leaderboard, keeps this player's best (highest) score.
	public void submitScore(String leaderboardId, long score) {
		if (getScore(leaderboardId) < score) {
			scores.put(leaderboardId, score);
		}
	}

	private static String myParticipantId(Match m) {
		return "p_" + (m.playerIds.indexOf(PLAYER_ID) + 1);
	}

	// Stand-in hook: a fresh snapshot of a match as this player sees it, or null if unknown.
	public TurnBasedMatch getMatch(String matchId) {
		Match m = matches.get(matchId);
		if (m == null) {
			return null;
		}
		ArrayList<String> participantIds = new ArrayList<String>();
		int[] results = new int[m.playerIds.size()];
		for (int i = 0; i < m.playerIds.size(); i++) {
			participantIds.add("p_" + (i + 1));
			Integer result = m.results.get("p_" + (i + 1));
			results[i] = result == null ? ParticipantResult.MATCH_RESULT_UNINITIALIZED : result;
		}
		int turnStatus = TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN;
		if (m.status != TurnBasedMatch.MATCH_STATUS_ACTIVE) {
			turnStatus = TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE;
		} else if (m.invited) {
			turnStatus = TurnBasedMatch.MATCH_TURN_STATUS_INVITED;
		} else if (myParticipantId(m).equals(m.pendingParticipantId)) {
			turnStatus = TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN;
		}
		return new TurnBasedMatch(matchId, m.status, turnStatus, m.data, m.playerIds, participantIds, results,
				m.autoMatchSlots);
	}

	// Stand-in hook: the opponent takes a turn (data stored, turn back to this player); the match listener is told.
	public void deliverOpponentTurn(String matchId, byte[] data) {
		Match m = matches.get(matchId);
		String me = m == null ? null : myParticipantId(m);
		if (me == null || me.equals(m.pendingParticipantId)
				|| updateMatch(matchId, TurnBasedMatch.MATCH_STATUS_ACTIVE, data, me) != GamesStatusCodes.STATUS_OK) {
			throw new IllegalStateException("not the opponent's turn in an active match: " + matchId);
		}
		if (matchListener != null) {
			matchListener.onTurnBasedMatchReceived(getMatch(matchId));
		}
	}

	// Stand-in hook: the opponent finishes or cancels (TurnBasedMatch.MATCH_STATUS_...), leaving any
	// results; the match listener is told.
	public void deliverMatchStatus(String matchId, int status, ParticipantResult... results) {
		matches.get(matchId).status = status;
		for (ParticipantResult result : results) {
			matches.get(matchId).results.put(result.getParticipantId(), result.getResult());
		}
		if (matchListener != null) {
			matchListener.onTurnBasedMatchReceived(getMatch(matchId));
		}
	}

	// Stand-in hook: the next cloud load fails with this status code (a network error, say).
	public void deliverStateError(int statusCode) {
		stateError = statusCode;
	}

	// Stand-in hook: the next cloud load finds the server's copy in conflict with this device's.
	public void deliverStateConflict(byte[] serverData) {
		stateConflict = serverData.clone();
	}

	// Stand-in hook: another player invites this one to a new two-player match; the invitation listener is told.
	public Invitation deliverInvitation(String inviterName) {
		Match m = new Match();
		m.playerIds.add("player_" + nextId);
		m.playerIds.add(PLAYER_ID);
		m.pendingParticipantId = "p_2";
		m.invited = true;
		matches.put("match_" + nextId, m);
		invitationMatchIds.put("invitation_" + nextId, "match_" + nextId);
		Invitation invitation = new Invitation("invitation_" + nextId++, new Participant(inviterName, null));
		if (invitationListener != null) {
			invitationListener.onInvitationReceived(invitation);
		}
		return invitation;
	}

	// Stand-in hook: the match an invitation belongs to (accepted or not), or null if unknown.
	public String getInvitationMatchId(String invitationId) {
		return invitationMatchIds.get(invitationId);
	}

	// Stand-in hook: whether this player accepted the invitation.
	public boolean isAccepted(String invitationId) {
		Match m = matches.get(invitationMatchIds.get(invitationId));
		return m != null && !m.invited;
	}

	// Stand-in hook: whether this player declined the invitation.
	public boolean isDeclined(String invitationId) {
		Match m = matches.get(invitationMatchIds.get(invitationId));
		return m != null && m.invited && m.status == TurnBasedMatch.MATCH_STATUS_CANCELED;
	}

	// Stand-in hook: the best score submitted to a leaderboard, or -1 if none.
	public long getScore(String leaderboardId) {
		Long best = scores.get(leaderboardId);
		return best == null ? -1 : best;
	}
}
