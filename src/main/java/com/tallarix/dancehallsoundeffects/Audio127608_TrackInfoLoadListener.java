/*
 * A TrackInfoFetcher callback tied to one activity and one item. A successful fetch hands the
 * result and that item to showTrackInfo, and a failure may record the URL in lastBadHtml.
 */
package com.tallarix.dancehallsoundeffects;

import unnamed.ShoutcastInfo;
import unnamed.TrackInfoFetcher;

final class Audio127608_TrackInfoLoadListener implements TrackInfoFetcher.Callback {
    final Audio127608 owner;
    final AudioItem item;

    Audio127608_TrackInfoLoadListener(Audio127608 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onFetched(ShoutcastInfo trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onFailed(String url, int code) {
        // Keeps the URL only for failure codes -3 and -1. Every other code is dropped with no
        // effect.
        if (code == -3 || code == -1) {
            // Overwrites any earlier value.
            this.owner.lastBadHtml = url;
        }
    }
}
