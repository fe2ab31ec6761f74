/*
 * Runs the three AsyncTasks that fetch track information and checks what reaches their callbacks.
 * StreamInfoTask reads a status page from a local HttpServer. AssetMetadataTask and
 * RemoteTrackInfoTask read tags through Robolectric's ShadowMediaMetadataRetriever, which is
 * primed with metadata or an exception for one data source. Every callback appends to heard in
 * call order. finish waits for the background work and then drains the main looper, so posted
 * results arrive before the assertions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	private final List<Object> heard = new ArrayList<>();

	private final TrackInfoFetcher.Callback streamCallback = new TrackInfoFetcher.Callback() {
		@Override
		public void onFetched(ShoutcastInfo info) {
			heard.add(info);
		}

		@Override
		public void onFailed(String url, int code) {
			// A failure is stored as one "url code" string, so tests can check both values and
			// their order relative to fetched info.
			heard.add(url + " " + code);
		}
	};

	private final TrackDetailsListener detailsListener = new TrackDetailsListener() {
		@Override
		public void onTrackDetails(TrackDetails details) {
			// Details must be delivered on the main thread.
			assertSame(Looper.getMainLooper(), Looper.myLooper());
			heard.add(details);
		}
	};

	/** Waits for the started task, then runs the main-thread work it posted. */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// get waits only for the background part; the result is posted to the main looper, and
		// idle then runs it.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String fetchStatusPage(String page) throws Exception {
		final byte[] body = page.getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system pick a free port, and a backlog of 0 asks for the default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Contexts match by path prefix, and "/;stream.mp3" does not start with "/7.html". A
		// served page therefore means the task requested /7.html on the stream's host and port.
		server.createContext("/7.html", exchange -> {
			// The declared length is the UTF-8 byte count, which matches what is written.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
			finish(new StreamInfoTask(streamCallback).execute(streamUrl));
			return streamUrl;
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void readsAStreamsStatusLine() throws Exception {
		// The first six comma-separated fields are numbers, and the rest is the title, so "Sister
		// Nancy - Bam Bam, live" keeps its comma.
		fetchStatusPage("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
				+ "12,1,40,100,9,128,Sister Nancy - Bam Bam, live</body></html>");
		assertEquals(1, heard.size());
		ShoutcastInfo info = (ShoutcastInfo) heard.get(0);
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.streamStatus);
		assertEquals(40, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Sister Nancy - Bam Bam, live", info.getSongTitle());
	}

	@Test
	public void anUnusablePageReportsTheUrlThenEmptyInfo() throws Exception {
		String streamUrl = fetchStatusPage("<html><body>Not a status page</body></html>");
		// A page without a status line produces two calls: onFailed with code -1, then onFetched
		// with the shared ShoutcastInfo.empty() instance, checked by identity.
		assertEquals(2, heard.size());
		assertEquals(streamUrl + " -1", heard.get(0));
		assertSame(ShoutcastInfo.empty(), heard.get(1));
	}

	@Test
	public void readsAnAssetsTags() throws Exception {
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio118362/playlist_0/air_horn.wav");
		// The shadow keys metadata by data source, so the descriptor, offset and length must match
		// what the task passes in.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sound System");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Clash");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1985");
		finish(new AssetMetadataTask(detailsListener).execute(asset));
		assertEquals(1, heard.size());
		TrackDetails details = (TrackDetails) heard.get(0);
		assertEquals("Sound System", details.artist);
		assertEquals("Clash", details.album);
		assertEquals("1985", details.year);
	}

	@Test
	public void anUnreadableFileGivesNoDetails() throws Exception {
		String url = "http://127.0.0.1:9/riddim.mp3";
		// The key is the URL with an empty header map, so the primed exception fires only if the
		// task sets its source that way; nothing is actually fetched from port 9.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
				new IllegalArgumentException("unreadable"));
		finish(new RemoteTrackInfoTask(detailsListener).execute(url));
		assertEquals(1, heard.size());
		// An unreadable source gives exactly one callback, carrying null.
		assertNull(heard.get(0));
	}
}
