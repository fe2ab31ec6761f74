/*
 * Opens one URL or path in a MediaMetadataRetriever in doInBackground and reads TrackDetails from
 * it. onPostExecute gives the result, or null on failure, to the listener.
 */
package unnamed;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year from a sound file named by a URL or a path; the listener hears the
 * result on the main thread, null when nothing could be read.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackDetails> {
    private final TrackDetailsListener listener;

    public RemoteTrackInfoTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {
        // Only uris[0] is read; each task makes its own retriever and releases it in finally,
        // whether or not reading worked.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This form takes network URLs as well as paths.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            // The retriever refuses a file it can't read or reach.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more can be freed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackDetails(details);
    }
}
