/*
 * Configures AudioService for soundboards through a player type and an action prefix; the playback
 * itself lives in AudioService.
 */
package com.tallarix.dancehallsoundeffects;

/**
 * The soundboards' player: an AudioService of its own, bound with soundboard.action.START and
 * driven by the soundboard.action.* intents.
 */
public class SoundboardService extends AudioService {

	public SoundboardService() {
		playerType = 1;
	}

	@Override
	String getActionPrefix() {
		// With START appended this gives the bind action named above, so the trailing dot is part
		// of every action name.
		return "com.tallarix.dancehallsoundeffects.soundboard.action.";
	}
}
