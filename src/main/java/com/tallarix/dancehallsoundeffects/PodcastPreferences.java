/*
 * Reads the player type kept in the default shared preferences; the class offers only a static
 * lookup and has no instances.
 */
package com.tallarix.dancehallsoundeffects;

import android.content.Context;
import android.preference.PreferenceManager;

import unnamed.PlayerType;

/**
 * The app's stored player preferences.
 */
class PodcastPreferences {
	private static final String PLAYER_TYPE_KEY = "playerType";

	private PodcastPreferences() {
	}

	/** The stored player type, STREAM when none is stored. */
	static PlayerType getPlayerType(final Context context) {
		// A stored name that matches no PlayerType constant makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
	}
}
