/*
 * Fetches the status page in doInBackground, keeping the URL and a negative error code in fields,
 * and reports in onPostExecute. readPage caps the text, and ShoutcastInfo.parse turns it into
 * values.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page (7.html at the root of the stream's server) and
 * hands the parsed status line to the callback on the main thread. When the page can't be had,
 * the callback hears onFailed with the stream URL, then onFetched(ShoutcastInfo.empty()).
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    /**
     * Negative failure codes passed to onFailed: no status line, no connection, or an answer other
     * than 200.
     */
    private static final int NO_STATUS_LINE = -1;
    private static final int UNREACHABLE = -2;
    private static final int HTTP_ERROR = -3;
    private static final int TIMEOUT_MILLIS = 15000;
    // The page is one short line; a server that sends its stream instead is cut off here.
    private static final int MAX_PAGE_CHARS = 8192;

    private final TrackInfoFetcher.Callback callback;
    private String url;
    /**
     * Set only on failure, in doInBackground, and read by onPostExecute when the result is null.
     */
    private int errorCode;

    public StreamInfoTask(TrackInfoFetcher.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Both connecting and reading wait at most 15 seconds before an IOException.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server answers anything that doesn't name itself a browser with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request; an IOException from it or from any later step
            // becomes UNREACHABLE.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = HTTP_ERROR;
                return null;
            }
            ShoutcastInfo info = ShoutcastInfo.parse(readPage(connection));
            if (info == null) {
                errorCode = NO_STATUS_LINE;
            }
            return info;
        } catch (IOException e) {
            errorCode = UNREACHABLE;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        // Decoded as UTF-8, whatever charset the server names.
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            // The length is checked before each read of up to 1024 chars, so the text can reach
            // 8192 + 1023 = 9215 chars.
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            return page.toString();
        } finally {
            reader.close();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            // onFailed comes before onFetched, so the callback learns the cause before it receives
            // the empty info.
            callback.onFailed(url, errorCode);
            info = ShoutcastInfo.empty();
        }
        callback.onFetched(info);
    }
}
