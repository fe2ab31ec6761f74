/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.tallarix.dancehallsoundeffects;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio127882 owner;

    TrackInfoErrorTask(Audio127882 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
