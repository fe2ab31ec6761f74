package unnamed;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups, so a screen can hold whichever one runs and cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
