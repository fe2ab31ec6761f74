/*
 * Opens one HttpURLConnection and checks the status and content type. It then streams the body
 * into target, calling the listener every progress interval. The connection is always disconnected
 * at the end.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL over HTTP(S) into a file, reporting progress to a listener that may cancel.
 */
public final class DownloadHelper {
    public interface ProgressListener {
        int getProgressInterval();

        // Returns true to cancel the download.
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    // A cancelled download deletes the partial file and returns normally.
    public static void download(String url, File target, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                // Must be set before getResponseCode, which sends the request.
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 fails, with its code and message in the text.
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Parameters are dropped before the check: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg".
                mimeType = mimeType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            // getContentLength is -1 when the server sends no length, and the listener gets that
            // value.
            listener.setTotalBytes(connection.getContentLength());
            InputStream in = connection.getInputStream();
            // FileOutputStream replaces any existing target.
            OutputStream out = new FileOutputStream(target);
            boolean cancelled = false;
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long nextProgress = listener.getProgressInterval();
                int count;
                // Cancellation is checked before each read, so no more data is read after
                // onProgress returns true.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextProgress) {
                        // The next report is set one interval past the current count, not at a
                        // fixed multiple: with an interval of 65536, a report at 73728 bytes
                        // schedules the next one at 139264.
                        nextProgress = bytes + listener.getProgressInterval();
                        cancelled = listener.onProgress(bytes);
                    }
                }
            } finally {
                out.close();
                in.close();
                if (cancelled) {
                    // Only a cancel deletes target; a failing read or write leaves the partly
                    // written file in place.
                    target.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
