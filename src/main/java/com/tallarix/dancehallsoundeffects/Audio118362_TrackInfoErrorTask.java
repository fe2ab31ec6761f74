/*
 * Failure path of a track-info request: it dismisses dialog 3 and shows a long toast, leaving the
 * track fields and dialog 2 untouched.
 */
package com.tallarix.dancehallsoundeffects;

import android.widget.Toast;

final class Audio118362_TrackInfoErrorTask
  implements Runnable
{
  final Audio118362 activity;

  Audio118362_TrackInfoErrorTask(Audio118362 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is dismissed before a long toast reports the failure.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
