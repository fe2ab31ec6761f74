package com.tallarix.dancehallsoundeffects;

import android.widget.Toast;

final class Audio127608$19 implements Runnable {
    final Audio127608 owner;

    Audio127608$19(Audio127608 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 2 is not shown on this path.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
