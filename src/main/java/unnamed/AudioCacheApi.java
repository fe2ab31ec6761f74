/*
 * Holds the callback through which cache status changes are reported for each source URI.
 */
package unnamed;

import com.tallarix.dancehallsoundeffects.CacheItem;

/**
 * The audio cache service as its users see it.
 */
public interface AudioCacheApi {
    interface CacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
