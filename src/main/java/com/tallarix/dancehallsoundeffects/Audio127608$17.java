package com.tallarix.dancehallsoundeffects;

import unnamed.TrackInfoCallback;
import unnamed.TrackInfoResult;

final class Audio127608$17 implements TrackInfoCallback {
    final Audio127608 owner;
    final AudioItem val$item;

    Audio127608$17(Audio127608 audio, AudioItem audioItem) {
        this.owner = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackInfoResult gracenoteTrackInfo) {
        // Removes dialog 3 first. Dialog 2 is shown only at the end, after every field is filled.
        this.owner.removeDialog(3);
        Audio127608.resetTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.val$item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (gracenoteTrackInfo != null) {
            this.owner.trackInfoArtist = gracenoteTrackInfo.artist;
            this.owner.trackInfoAlbum = gracenoteTrackInfo.album;
            this.owner.trackInfoYear = gracenoteTrackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.val$item.description;
        Audio127608.updateTrackInfoViews(this.owner);
        // Set before refreshTrackInfoViews, so that call runs with the flag already true.
        this.owner.showingTrackInfo = true;
        Audio127608.refreshTrackInfoViews(this.owner);
        this.owner.showDialog(2);
    }
}
