package com.tallarix.dancehallsoundeffects;

/**
 * Fills the track dialog from the item alone, with artist, album and year left empty.
 */
final class Audio118479$17
  implements Runnable
{
  final Audio118479 activity;
  final AudioItem item;

  Audio118479$17(Audio118479 paramAudio118479, AudioItem paramAudioItem)
  {
    this.activity = paramAudio118479;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio118479.resetTrackState(this.activity);
    // Here prepareTrackDialog runs before the fields are filled, unlike the details listener.
    Audio118479.prepareTrackDialog(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio118479.refreshTrackLabels(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
