package com.tallarix.dancehallsoundeffects;

import unnamed.TrackDetails;
import unnamed.TrackDetailsListener;

final class Audio127608$17 implements TrackDetailsListener {
    final Audio127608 owner;
    final AudioItem val$item;

    Audio127608$17(Audio127608 audio, AudioItem audioItem) {
        this.owner = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails gracenoteTrackInfo) {
        // Removes dialog 3 first. Dialog 2 is shown only at the end, after every field is filled.
        this.owner.removeDialog(3);
        this.owner.resetTrackState();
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
        this.owner.refreshTrackLabels();
        // Set before prepareTrackDialog, so that call runs with the flag already true.
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackDialog();
        this.owner.showDialog(2);
    }
}
