package com.tallarix.dancehallsoundeffects;

import unnamed.ShoutcastInfo;
import unnamed.TrackInfoFetcher;

/**
 * Routes a fetched result to showTrackInfo for the item captured when this callback was made.
 */
final class Audio118362$15 implements TrackInfoFetcher.Callback
{
  final Audio118362 activity;
  final AudioItem item;

  Audio118362$15(Audio118362 paramAudio118362, AudioItem paramAudioItem)
  {
    this.activity = paramAudio118362;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onFetched(ShoutcastInfo paramResult)
  {
    this.activity.showTrackInfo(this.item, paramResult);
  }
  
  @Override
  public final void onFailed(String paramString, int paramInt)
  {
    // Only failure codes -3 and -1 keep the returned text; other failures are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.activity.lastBadHtml = paramString;
    }
  }
}
