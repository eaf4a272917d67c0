// Stand-in for Google Play Games services (not served by any registry here): in-memory, no network.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import java.util.ArrayList;

public final class TurnBasedMatchConfig {
	private final ArrayList<String> invitedPlayerIds = new ArrayList<String>();
	private Bundle autoMatchCriteria;

	private TurnBasedMatchConfig() {
	}

	public static Builder builder() {
		return new Builder();
	}

	ArrayList<String> getInvitedPlayerIds() {
		return invitedPlayerIds;
	}

	Bundle getAutoMatchCriteria() {
		return autoMatchCriteria;
	}

	public static final class Builder {
		private final TurnBasedMatchConfig config = new TurnBasedMatchConfig();

		public Builder addInvitedPlayers(ArrayList<String> playerIds) {
			if (playerIds != null) {
				config.invitedPlayerIds.addAll(playerIds);
			}
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle criteria) {
			config.autoMatchCriteria = criteria;
			return this;
		}

		public TurnBasedMatchConfig build() {
			// Returns the builder's one config object, so later builder calls still change it,
			// unlike Play services, where build makes a new config.
			return config;
		}
	}
}
