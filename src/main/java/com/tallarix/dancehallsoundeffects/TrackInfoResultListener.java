/*
 * Receives fetched track details and fills the owner's track-info fields. It combines the item's
 * title and description with the artist, album and year from the result, then marks the info as
 * showing and opens dialog 2. Dialog 3 is removed and the track state reset first, so stale values
 * are cleared.
 */
package com.tallarix.dancehallsoundeffects;

import unnamed.TrackDetails;
import unnamed.TrackDetailsListener;

final class TrackInfoResultListener implements TrackDetailsListener {
    final Audio127882 owner;
    final AudioItem item;

    TrackInfoResultListener(Audio127882 owner,
                            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackDetails(TrackDetails audioInfo) {
        owner.removeDialog(3);
        owner.resetTrackState();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (audioInfo != null) {
            owner.trackInfoArtist = audioInfo.artist;
            owner.trackInfoAlbum = audioInfo.album;
            owner.trackInfoYear = audioInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast text is always blanked, since this listener handles file details and not
        // stream info.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackLabels();
        owner.showingTrackInfo = true;
        owner.prepareTrackDialog();
        owner.showDialog(2);
    }
}
