package com.tallarix.dancehallsoundeffects;

import unnamed.ShoutcastInfo;
import unnamed.TrackInfoFetcher;

/**
 * Routes a fetched result to onTrackInfoReady for the item captured when this callback was made.
 */
final class Audio118479$15 implements TrackInfoFetcher.Callback
{
  final Audio118479 activity;
  final AudioItem item;

  Audio118479$15(Audio118479 paramAudio118479, AudioItem paramAudioItem)
  {
    this.activity = paramAudio118479;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onFetched(ShoutcastInfo paramResult)
  {
    this.activity.onTrackInfoReady(this.item, paramResult);
  }
  
  @Override
  public final void onFailed(String paramString, int paramInt)
  {
    // Only failure codes -3 and -1 keep the returned text; other failures are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.activity.lastErrorHtml = paramString;
    }
  }
}
