/*
 * Holds an application Context set by init and answers connectivity and storage checks from it.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** Network and cache policy for the download cache; init() gives it the application Context. */
public final class NetworkUtils {
    /**
     * Static and set only by init; isAvailable uses it, so init must run before any check.
     */
    private static Context context;

    public static void init(Context applicationContext) {
        context = applicationContext;
    }

    /** A network connection is up. */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active.
        return info != null && info.isConnected();
    }

    /** Cached files may be used and kept: the cache's external storage is there. */
    public static boolean isCacheAllowed() {
        // Read-only storage reports MEDIA_MOUNTED_READ_ONLY, so it counts as not allowed.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads may start now. */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
