/*
 * Applies fetched track details for one item to the owning activity, then shows dialog 2. The
 * title and description always come from the item. Artist, album and year come from the details
 * when present, and the shoutcast field is always cleared.
 */
package com.tallarix.dancehallsoundeffects;

import unnamed.TrackDetails;
import unnamed.TrackDetailsListener;

final class Audio127608_TrackInfoResultListener implements TrackDetailsListener {
    final Audio127608 owner;
    final AudioItem item;

    Audio127608_TrackInfoResultListener(Audio127608 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        // Removes dialog 3 first. Dialog 2 is shown only at the end, after every field is filled.
        this.owner.removeDialog(3);
        // The reset runs before any field is written, so the values set below are the ones that
        // stay.
        this.owner.resetTrackState();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (details != null) {
            this.owner.trackInfoArtist = details.artist;
            this.owner.trackInfoAlbum = details.album;
            this.owner.trackInfoYear = details.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The labels are refreshed after every field is set, so they show this item's values.
        this.owner.refreshTrackLabels();
        // Set before prepareTrackDialog, so that call runs with the flag already true.
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackDialog();
        this.owner.showDialog(2);
    }
}
