/*
 * Handles track details for one item. It dismisses dialog 3, resets the track state, fills the
 * activity's track fields from the item and the details, refreshes the labels, sets
 * showingTrackInfo and shows dialog 2. Null details still open the dialog, with artist, album and
 * year empty.
 */
package com.tallarix.dancehallsoundeffects;

import unnamed.TrackDetails;
import unnamed.TrackDetailsListener;

final class Audio118362_TrackInfoResultListener implements TrackDetailsListener
{
  final Audio118362 activity;
  final AudioItem item;

  Audio118362_TrackInfoResultListener(Audio118362 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackDetails(TrackDetails details)
  {
    // Dialog 3 is dismissed before the details are applied and dialog 2 is shown.
    this.activity.removeDialog(3);
    this.activity.resetTrackState();
    // The title and description always come from the item, never from the details.
    this.activity.trackInfoTitle = this.item.title;
    // Without details these become empty strings, so values from an earlier track never linger;
    // the shoutcast field is always cleared.
    if (details != null)
    {
      this.activity.trackInfoArtist = details.artist;
      this.activity.trackInfoAlbum = details.album;
      this.activity.trackInfoYear = details.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackLabels();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackDialog();
    this.activity.showDialog(2);
  }
}
