package com.tallarix.dancehallsoundeffects;

import unnamed.ShoutcastInfo;
import unnamed.TrackInfoFetcher;

final class Audio127608$16 implements TrackInfoFetcher.Callback {
    final Audio127608 owner;
    final AudioItem val$item;

    Audio127608$16(Audio127608 audio, AudioItem audioItem) {
        this.owner = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onFetched(ShoutcastInfo trackInfo) {
        this.owner.showTrackInfo(this.val$item, trackInfo);
    }

    @Override
    public final void onFailed(String html, int code) {
        // Keeps the HTML only for failure codes -3 and -1. Every other code is dropped with no
        // effect.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
