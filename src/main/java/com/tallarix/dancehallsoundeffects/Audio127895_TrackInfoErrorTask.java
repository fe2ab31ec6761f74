/*
 * Failure runnable for a track-info request on Audio127895: it removes dialog 3 and shows a long
 * error toast.
 */
package com.tallarix.dancehallsoundeffects;

import android.widget.Toast;

final class Audio127895_TrackInfoErrorTask implements Runnable {

	Audio127895_TrackInfoErrorTask(Audio127895 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dismisses dialog 3 first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio127895 owner;
}
