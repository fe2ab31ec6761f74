/*
 * Fills the owner's track fields for one item from fetched details and shows dialog 2. Artist,
 * album and year come from the details, or become empty strings when the details are null. The
 * title and description always come from the item, and the shoutcast field is always emptied.
 */
package com.tallarix.dancehallsoundeffects;

import unnamed.TrackDetails;
import unnamed.TrackDetailsListener;

final class Audio127895_TrackInfoResultListener implements TrackDetailsListener {

    Audio127895_TrackInfoResultListener(Audio127895 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        // Dialog 3 is dismissed before dialog 2 is filled and shown.
        owner.removeDialog(3);
        // Cleared first, so the assignments below are not undone.
        owner.resetTrackState();
        owner.trackInfoTitle = item.title;
        if (details != null) {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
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
