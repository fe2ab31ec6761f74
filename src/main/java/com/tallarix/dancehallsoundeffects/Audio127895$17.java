package com.tallarix.dancehallsoundeffects;

import unnamed.TrackDetails;
import unnamed.TrackDetailsListener;

final class Audio127895$17 implements TrackDetailsListener {

    Audio127895$17(Audio127895 aaudio127895, AudioItem audioitem) {
        owner = aaudio127895;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackinfo) {
        // Dialog 3 is dismissed before dialog 2 is filled and shown.
        owner.removeDialog(3);
        owner.resetTrackState();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackLabels();
        // Set before showDialog(2) so the state is already in place when the dialog is built.
        owner.showingTrackInfo = true;
        owner.prepareTrackDialog();
        owner.showDialog(2);
    }

    final Audio127895 owner;
    final AudioItem item;
}
