/*
 * A TrackInfoFetcher callback bound to one activity and one item. A fetch result goes to the
 * activity together with that item, and a failure may record the failing URL in lastBadHtml.
 */
package com.tallarix.dancehallsoundeffects;

import unnamed.ShoutcastInfo;
import unnamed.TrackInfoFetcher;

/**
 * Routes a fetched result to showTrackInfo for the item captured when this callback was made.
 */
final class Audio118362_TrackInfoLoadListener implements TrackInfoFetcher.Callback
{
  final Audio118362 activity;
  final AudioItem item;

  Audio118362_TrackInfoLoadListener(Audio118362 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onFetched(ShoutcastInfo result)
  {
    this.activity.showTrackInfo(this.item, result);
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
