package com.tallarix.dancehallsoundeffects;

import android.widget.Toast;

final class Audio118362$18
  implements Runnable
{
  final Audio118362 activity;

  Audio118362$18(Audio118362 paramAudio118362)
  {
    this.activity = paramAudio118362;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is dismissed before a long toast (duration 1) reports the failure.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
