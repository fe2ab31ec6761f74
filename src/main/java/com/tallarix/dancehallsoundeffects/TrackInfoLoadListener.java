package com.tallarix.dancehallsoundeffects;

import unnamed.ShoutcastInfo;
import unnamed.TrackInfoFetcher;

final class TrackInfoLoadListener implements TrackInfoFetcher.Callback {
    Audio127882 owner;
    AudioItem item;

    TrackInfoLoadListener(Audio127882 a, AudioItem i) {
        owner = a;
        item = i;
    }

    @Override
    public void onFetched(ShoutcastInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    /**
     * Only status codes -3 and -1 keep the returned html on the owner. Other errors are dropped
     * without any effect.
     */
    @Override
    public void onFailed(String html, int statusCode) {
        // Remember the text that came with these error codes.
        if (statusCode == -3 ||
                statusCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
