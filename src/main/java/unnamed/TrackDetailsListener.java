/*
 * Single-method callback that receives the outcome of one tag read.
 */
package unnamed;

public interface TrackDetailsListener {

    /**
     * Called once, on the main thread; details is null when no tag could be read.
     */
    void onTrackDetails(TrackDetails details);
}
