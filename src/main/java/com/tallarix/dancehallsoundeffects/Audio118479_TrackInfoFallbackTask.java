/*
 * When run, it replaces the activity's track fields with the item's title and description and
 * shows dialog 2, after dismissing dialog 3 and resetting the track state.
 */
package com.tallarix.dancehallsoundeffects;

/**
 * Fills the track dialog from the item alone, with artist, album and year left empty.
 */
final class Audio118479_TrackInfoFallbackTask
  implements Runnable
{
  final Audio118479 activity;
  final AudioItem item;

  Audio118479_TrackInfoFallbackTask(Audio118479 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackState();
    // Here prepareTrackDialog runs before the fields are filled, unlike the details listener.
    this.activity.prepareTrackDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    // The shoutcast field is cleared as well, so nothing from an earlier track shows.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The labels are refreshed only once every field holds this item's value.
    this.activity.refreshTrackLabels();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
