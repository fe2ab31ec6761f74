package com.tallarix.dancehallsoundeffects;

import unnamed.TrackInfoRequest;
import unnamed.TrackInfoResult;

final class Audio127895$16 implements TrackInfoRequest.Callback {
	Audio127895$16(Audio127895 aaudio127895, AudioItem audioitem)
	{
		owner = aaudio127895;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackInfoResult result)
	{
		// Forwards the result together with the item it was requested for.
		Audio127895.access$5000(owner, item, result);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 record the text. Other codes are ignored.
		if (i == -3 || i == -1)
			owner.lastBadHtml = s;
	}

	final Audio127895 owner;
	final AudioItem item;
}
