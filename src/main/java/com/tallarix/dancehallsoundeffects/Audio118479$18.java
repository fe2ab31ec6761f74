package com.tallarix.dancehallsoundeffects;

import android.widget.Toast;

final class Audio118479$18
  implements Runnable
{
  final Audio118479 activity;

  Audio118479$18(Audio118479 paramAudio118479)
  {
    this.activity = paramAudio118479;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is dismissed before a long toast (duration 1) reports the failure.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
