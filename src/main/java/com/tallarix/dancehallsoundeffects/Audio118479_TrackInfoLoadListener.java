/*
 * A TrackInfoFetcher callback bound to one activity and one item. A success passes the result and
 * that item on, and a failure may record the failing URL in lastBadHtml.
 */
package com.tallarix.dancehallsoundeffects;

import unnamed.ShoutcastInfo;
import unnamed.TrackInfoFetcher;

/**
 * Routes a fetched result to onTrackInfoReady for the item captured when this callback was made.
 */
final class Audio118479_TrackInfoLoadListener implements TrackInfoFetcher.Callback
{
  final Audio118479 activity;
  final AudioItem item;

  Audio118479_TrackInfoLoadListener(Audio118479 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onFetched(ShoutcastInfo result)
  {
    this.activity.onTrackInfoReady(this.item, result);
  }
  
  @Override
  public final void onFailed(String url, int code)
  {
    // Only failure codes -3 and -1 keep the stream URL; other failures are ignored.
    if ((code == -3) || (code == -1)) {
      // A later matching failure overwrites the URL kept here.
      this.activity.lastBadHtml = url;
    }
  }
}
