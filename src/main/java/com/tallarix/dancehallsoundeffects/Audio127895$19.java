package com.tallarix.dancehallsoundeffects;

import android.widget.Toast;

final class Audio127895$19 implements Runnable {

	Audio127895$19(Audio127895 aaudio127895)
	{
		owner = aaudio127895;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dismisses dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio127895 owner;
}
