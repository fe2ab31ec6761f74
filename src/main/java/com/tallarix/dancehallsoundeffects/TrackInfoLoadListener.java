package com.tallarix.dancehallsoundeffects;

import unnamed.TrackInfo;
import unnamed.TrackInfoFetcher;

final class TrackInfoLoadListener implements TrackInfoFetcher.Listener {
    Audio127882 owner;
    AudioItem item;

    TrackInfoLoadListener(Audio127882 a, AudioItem i) {
        owner = a;
        item = i;
    }

    @Override
    public void onLoaded(TrackInfo trackInfo) {
        owner.onTrackInfoLoaded(item, trackInfo);
    }

    /**
     * Only status codes -3 and -1 keep the returned html on the owner. Other errors are dropped
     * without any effect.
     */
    @Override
    public void onError(String html, int statusCode) {
        // Remember the text that came with these error codes.
        if (statusCode == -3 ||
                statusCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
