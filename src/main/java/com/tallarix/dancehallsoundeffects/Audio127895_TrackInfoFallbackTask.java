/*
 * Shows dialog 2 for an item that has no fetched details, after dismissing dialog 3 and resetting
 * the owner's track state.
 */
package com.tallarix.dancehallsoundeffects;

final class Audio127895_TrackInfoFallbackTask implements Runnable {

    Audio127895_TrackInfoFallbackTask(Audio127895 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the details callback, but with no details. Artist, album and year are
        // always blank, and only the item's title and description are shown.
        owner.removeDialog(3);
        owner.resetTrackState();
        // Runs before the fields are filled and before showingTrackInfo is set, which is the
        // reverse of the details callback's order.
        owner.prepareTrackDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackLabels();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio127895 owner;
    final AudioItem item;
}
