/*
 * Namespace holder that only carries the nested Callback, whose failure path calls both of its
 * methods.
 */
package unnamed;

/**
 * Holds the callback of StreamInfoTask.
 */
public final class TrackInfoFetcher {

    /**
     * Private and empty, so nothing can create an instance.
     */
    private TrackInfoFetcher() {
    }

    public interface Callback {

        void onFetched(ShoutcastInfo info);

        /**
         * Called before onFetched(ShoutcastInfo.empty()) when the status page could not be had.
         * The code is negative: -1 the page holds no status line, -2 the server could not be
         * reached, -3 the server answered with an HTTP error.
         */
        void onFailed(String url, int code);
    }
}
