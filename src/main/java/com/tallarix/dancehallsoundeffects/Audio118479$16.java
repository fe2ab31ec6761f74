package com.tallarix.dancehallsoundeffects;

import unnamed.TrackDetails;
import unnamed.TrackDetailsListener;

final class Audio118479$16 implements TrackDetailsListener
{
  final Audio118479 activity;
  final AudioItem item;

  Audio118479$16(Audio118479 paramAudio118479, AudioItem paramAudioItem)
  {
    this.activity = paramAudio118479;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackDetails(TrackDetails paramDetails)
  {
    // Dialog 3 is dismissed before the details are applied and dialog 2 is shown.
    this.activity.removeDialog(3);
    this.activity.resetTrackState();
    this.activity.trackInfoTitle = this.item.title;
    // Without details these become empty strings, so values from an earlier track never linger;
    // the shoutcast field is always cleared.
    if (paramDetails != null)
    {
      this.activity.trackInfoArtist = paramDetails.artist;
      this.activity.trackInfoAlbum = paramDetails.album;
      this.activity.trackInfoYear = paramDetails.year;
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
