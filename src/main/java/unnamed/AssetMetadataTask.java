/*
 * Runs a MediaMetadataRetriever over one asset descriptor in doInBackground and reads TrackDetails
 * from it with TrackDetails.read. onPostExecute hands the result to the listener. The task owns
 * the descriptor and closes it.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year from an asset opened by the screen, then closes it; the listener
 * hears the result on the main thread, null when nothing could be read.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
    private final TrackDetailsListener listener;

    public AssetMetadataTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can cover a larger file, so the offset and length limit the
            // retriever to the asset's own bytes.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            // The retriever refuses a file it can't read.
            return null;
        } finally {
            try {
                // Release comes first, so the retriever is done with the descriptor before it is
                // closed.
                retriever.release();
                descriptor.close();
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
