/*
 * Runs when track details are not available for an item. It dismisses dialog 3, resets the track
 * state and refreshes the dialog, then fills the fields and shows dialog 2.
 */
package com.tallarix.dancehallsoundeffects;

/**
 * Shows dialog 2 with only the item's title and description, leaving the other fields empty.
 */
final class Audio127608_TrackInfoFallbackTask implements Runnable {
    final Audio127608 owner;
    final AudioItem item;

    Audio127608_TrackInfoFallbackTask(Audio127608 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackState();
        // Unlike the result callback, this refresh runs before the fields are filled and before
        // showingTrackInfo is set.
        this.owner.prepareTrackDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        // Cleared along with artist, album and year, so an earlier track's values do not remain.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackLabels();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
