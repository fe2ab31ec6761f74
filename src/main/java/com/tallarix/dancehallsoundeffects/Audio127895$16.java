package com.tallarix.dancehallsoundeffects;

import unnamed.ShoutcastInfo;
import unnamed.TrackInfoFetcher;

final class Audio127895$16 implements TrackInfoFetcher.Callback {
	Audio127895$16(Audio127895 aaudio127895, AudioItem audioitem)
	{
		owner = aaudio127895;
		item = audioitem;
	}

	@Override
	public final void onFetched(ShoutcastInfo result)
	{
		// Forwards the result together with the item it was requested for.
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onFailed(String s, int i)
	{
		// Only error codes -3 and -1 record the text. Other codes are ignored.
		if (i == -3 || i == -1)
			owner.lastBadHtml = s;
	}

	final Audio127895 owner;
	final AudioItem item;
}
