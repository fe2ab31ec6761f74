package com.tallarix.dancehallsoundeffects;

import unnamed.ShoutcastInfo;
import unnamed.TrackInfoFetcher;

final class TrackInfoLoadListener implements TrackInfoFetcher.Callback {
    Audio127882 owner;
    AudioItem item;

    TrackInfoLoadListener(Audio127882 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onFetched(ShoutcastInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    /**
     * Only codes -3 and -1 keep the stream URL on the owner. Other errors are dropped without any
     * effect.
     */
    @Override
    public void onFailed(String url, int code) {
        // Remember the URL that came with these error codes.
        if (code == -3 ||
                code == -1) {
            owner.lastBadHtml = url;
        }
    }
}
