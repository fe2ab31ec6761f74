/*
 * Fills the owner's track-info fields from the AudioItem alone, blanking artist, album, year and
 * the shoutcast text, then shows dialog 2 after removing dialog 3.
 */
package com.tallarix.dancehallsoundeffects;

final class TrackInfoFallbackTask implements Runnable {
    final Audio127882 owner;
    final AudioItem item;

    TrackInfoFallbackTask(Audio127882 owner,
                          AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.resetTrackState();
        // Here prepareTrackDialog runs before the fields are set, whereas TrackInfoResultListener
        // calls it after refreshTrackLabels.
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
}
