/*
 * Failure runnable for a track-info request: it dismisses dialog 3 and shows a long toast, and
 * changes no track field.
 */
package com.tallarix.dancehallsoundeffects;

import android.widget.Toast;

final class Audio127608_TrackInfoErrorTask implements Runnable {
    final Audio127608 owner;

    Audio127608_TrackInfoErrorTask(Audio127608 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 2 is not shown on this path.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
