/*
 * Collects artist, album and year from one retriever into a plain holder. When all three are
 * missing it returns null instead of an all-null holder, so a caller checks one reference instead
 * of three fields.
 */
package unnamed;

import android.media.MediaMetadataRetriever;

/**
 * Tags read from a sound file; a tag the file lacks is null.
 */
public class TrackDetails {
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags through a retriever whose data source is set; null when the file has none.
     */
    static TrackDetails read(MediaMetadataRetriever retriever) {
        TrackDetails details = new TrackDetails();
        details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Any single non-null tag, even an empty string, keeps the holder.
        if (details.artist == null && details.album == null && details.year == null) {
            return null;
        }
        return details;
    }
}
