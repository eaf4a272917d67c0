// Stand-in for Google Play Games services (not served by any registry here): in-memory, no network.
package com.google.android.gms.games.multiplayer.turnbased;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.ParticipantResult;

public class TurnBasedMultiplayer {

	public interface InitiateMatchResult extends Result {
		TurnBasedMatch getMatch();
	}

	public interface UpdateMatchResult extends Result {
		TurnBasedMatch getMatch();
	}

	public interface LeaveMatchResult extends Result {
		TurnBasedMatch getMatch();
	}

	/**
	 * Declares no getMatchId, unlike the Play services CancelMatchResult, so a caller of
	 * cancelMatch learns only the status.
	 */
	public interface CancelMatchResult extends Result {
	}

	private static class MatchResult implements InitiateMatchResult, UpdateMatchResult, LeaveMatchResult,
			CancelMatchResult {
		private final Status status;
		private final TurnBasedMatch match;

		MatchResult(int statusCode, TurnBasedMatch match) {
			this.status = new Status(statusCode);
			this.match = match;
		}

		public Status getStatus() {
			return status;
		}

		public TurnBasedMatch getMatch() {
			return match;
		}
	}

	public void registerMatchUpdateListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener) {
		client.setMatchListener(listener);
	}

	public PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, TurnBasedMatchConfig config) {
		Bundle criteria = config.getAutoMatchCriteria();
		// Only the max auto-match count is read and becomes the match's open slots; the min and
		// bit mask are ignored, and no player ever fills those slots, unlike Play services, which
		// matches players into them.
		int slots = criteria == null ? 0 : criteria.getInt("max_automatch_players", 0);
		String matchId = client.createMatch(config.getInvitedPlayerIds(), slots);
		return new PendingResult<InitiateMatchResult>(result(client, GamesStatusCodes.STATUS_OK, matchId));
	}

	public PendingResult<UpdateMatchResult> takeTurn(GoogleApiClient client, String matchId, byte[] data,
			String pendingParticipantId) {
		int code = client.updateMatch(matchId, TurnBasedMatch.MATCH_STATUS_ACTIVE, data, pendingParticipantId);
		return new PendingResult<UpdateMatchResult>(result(client, code, matchId));
	}

	public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId) {
		int code = client.updateMatch(matchId, TurnBasedMatch.MATCH_STATUS_COMPLETE, null, null);
		return new PendingResult<UpdateMatchResult>(result(client, code, matchId));
	}

	public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId, byte[] matchData,
			ParticipantResult... results) {
		int code = client.updateMatch(matchId, TurnBasedMatch.MATCH_STATUS_COMPLETE, matchData, null, results);
		return new PendingResult<UpdateMatchResult>(result(client, code, matchId));
	}

	public PendingResult<CancelMatchResult> cancelMatch(GoogleApiClient client, String matchId) {
		int code = client.updateMatch(matchId, TurnBasedMatch.MATCH_STATUS_CANCELED, null, null);
		return new PendingResult<CancelMatchResult>(result(client, code, matchId));
	}

	public PendingResult<InitiateMatchResult> acceptInvitation(GoogleApiClient client, String invitationId) {
		int code = client.answerInvitation(invitationId, true) ? GamesStatusCodes.STATUS_OK
				: GamesStatusCodes.STATUS_MATCH_ERROR_INACTIVE_MATCH;
		return new PendingResult<InitiateMatchResult>(result(client, code, client.getInvitationMatchId(invitationId)));
	}

	public void declineInvitation(GoogleApiClient client, String invitationId) {
		client.answerInvitation(invitationId, false);
	}

	private static MatchResult result(GoogleApiClient client, int statusCode, String matchId) {
		return new MatchResult(statusCode, client.getMatch(matchId));
	}

	// Nothing handles these Intents; a test plays the Play Games screen and hands back a result.
	public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers,
			boolean allowAutomatch) {
		Intent intent = new Intent("com.google.android.gms.games.SELECT_OPPONENTS");
		intent.putExtra("min_players", minPlayers);
		intent.putExtra("max_players", maxPlayers);
		intent.putExtra("allow_automatch", allowAutomatch);
		return intent;
	}

	public Intent getInboxIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.SHOW_INBOX");
	}
}
