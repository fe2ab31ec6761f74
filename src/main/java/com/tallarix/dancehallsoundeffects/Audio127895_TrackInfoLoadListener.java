/*
 * A TrackInfoFetcher callback holding one owner and the item the fetch was made for. A success
 * goes to showTrackInfo, and some failures store the URL in lastBadHtml.
 */
package com.tallarix.dancehallsoundeffects;

import unnamed.ShoutcastInfo;
import unnamed.TrackInfoFetcher;

final class Audio127895_TrackInfoLoadListener implements TrackInfoFetcher.Callback {
	Audio127895_TrackInfoLoadListener(Audio127895 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onFetched(ShoutcastInfo result)
	{
		// Forwards the result together with the item it was requested for.
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onFailed(String url, int code)
	{
		// Only error codes -3 and -1 record the URL. Other codes are ignored.
		if (code == -3 || code == -1)
			owner.lastBadHtml = url;
	}

	final Audio127895 owner;
	final AudioItem item;
}
