/*
 * Tests Playlist against the resource arrays and assets of the Audio118362 and Audio127882
 * screens. The tests cover building a list, stepping with next and previous under each repeat mode
 * and under shuffle, and a save-and-load trip through PlaylistLoader that keeps the save time.
 * They also cover expanding an asset list with PlaylistExpander, and what happens when a saved
 * file is missing or an expansion entry cannot be resolved.
 */
package com.tallarix.dancehallsoundeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private Playlist build(Playlist.RepeatMode repeatMode, Playlist.ShuffleMode shuffleMode) {
		Playlist.Builder builder = new Playlist.Builder(context);
		builder.storageKey = "Audio118362/playlist_0";
		builder.ownerClassName = "com.tallarix.dancehallsoundeffects.Audio118362";
		builder.type = Playlist.PlayMode.MANUAL;
		builder.repeatMode = repeatMode;
		builder.shuffleMode = shuffleMode;
		return builder.addTracks(context, R.array.Audio118362_track_files, R.array.Audio118362_track_titles,
				R.array.Audio118362_track_descriptions, R.array.Audio118362_track_types).build();
	}

	@Test
	public void buildsFromTheScreensArrays() throws Exception {
		Playlist playlist = build(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
		String[] files = context.getResources().getStringArray(R.array.Audio118362_track_files);
		assertEquals(files.length, playlist.size());
		// The id is the owner class name, and the folder is the storage key under assets.
		assertEquals("com.tallarix.dancehallsoundeffects.Audio118362", playlist.id);
		assertEquals("Audio118362/playlist_0", playlist.folder);
		AudioItem first = playlist.getItem(0);
		assertEquals(files[0], first.uri);
		assertEquals(context.getResources().getStringArray(R.array.Audio118362_track_titles)[0], first.title);
		assertTrue(first.isAsset());
		// Opening and closing the stream proves the asset exists at folder/uri; open throws if it
		// does not.
		context.getAssets().open(playlist.folder + "/" + first.uri).close();
		// A freshly built list has no current track, shown as -1.
		assertEquals(-1, playlist.getCurrentIndex());
		assertFalse(Playlist.isExpandable(context, R.array.Audio118362_track_types, R.array.Audio118362_track_files));
		// The Audio118362 arrays do not count as expandable, while the Audio127882 ones do.
		assertTrue(Playlist.isExpandable(context, R.array.Audio127882_track_types, R.array.Audio127882_track_files));
	}

	/**
	 * Takes one step per expected index and checks the current index after each step.
	 */
	private static void assertMoves(Playlist playlist, boolean forward, int... indices) {
		for (int index : indices) {
			if (forward) {
				playlist.next(Playlist.ChangeSource.MANUAL);
			} else {
				playlist.previous();
			}
			assertEquals(index, playlist.getCurrentIndex());
		}
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = build(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
		assertEquals(3, playlist.size());
		// With OFF, stepping forward from -1 gives 0, 1, 2 and then -1 past the end; stepping back
		// from -1 gives 2, 1, 0 and then stays on 0.
		assertMoves(playlist, true, 0, 1, 2, -1);
		assertMoves(playlist, false, 2, 1, 0, 0);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS, PREVIOUS on 0 wraps to 2, and NEXT then wraps to 0 and goes on to 1.
		assertMoves(playlist, false, 2);
		assertMoves(playlist, true, 0, 1);
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK holds index 1 in both directions.
		assertMoves(playlist, true, 1);
		assertMoves(playlist, false, 1);
	}

	@Test
	public void shuffleMakesAPlayOrderThatStartsWithTheCurrentItem() {
		Playlist playlist = build(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
		playlist.setCurrentIndex(1);
		// The play order is shuffled with index 1 current, and three NEXT steps under ALL_TRACKS
		// visit all three tracks and land back on 1.
		playlist.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		for (int i = 0; i < 3; i++) {
			playlist.next(Playlist.ChangeSource.MANUAL);
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(3, played.size());
		playlist.previous();
		// PREVIOUS moves off index 1, and NEXT returns to it, so the shuffled order is walked
		// consistently in both directions.
		assertTrue(playlist.getCurrentIndex() != 1);
		playlist.next(Playlist.ChangeSource.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void savesAndLoadsThePlaylistWithItsSaveTime() throws Exception {
		Playlist playlist = build(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
		// The two clock readings bracket the write, so the stored timestamp must fall between
		// them.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).write(context, "Audio118362_playlist.json");
		long after = System.currentTimeMillis();

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(context, "Audio118362_playlist.json");
		// open alone is enough to give the save time, before read parses the list.
		assertTrue(loader.timestamp >= before && loader.timestamp <= after);
		Playlist loaded = loader.read(context);
		assertFalse(loader.isFailed() || loader.isCancelled() || loader.isRunning());
		assertTrue(loaded.isSame(playlist) && loaded.hasSameTracks(playlist));
		assertEquals("Audio118362/playlist_0", loaded.folder);
		assertEquals(playlist.getItem(2).title, loaded.getItem(2).title);

		Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
		// A file that was never written makes open throw FileNotFoundException and leaves the
		// loader marked failed.
		try {
			missing.open(context, "Audio127608_playlist.json");
			fail();
		} catch (FileNotFoundException expected) {
			assertTrue(missing.isFailed());
		}
	}

	@Test
	public void expandsTheAssetPlaylistOfAudio127882() {
		new Playlist.Builder(context);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.tallarix.dancehallsoundeffects.Audio127882",
				"Audio127882/playlist_2");
		// The expander is pending until tracks are added and built.
		assertTrue(expander.isPending());
		String[] titles = context.getResources().getStringArray(R.array.Audio127882_track_titles);
		Playlist expanded = expander.addTracks(context.getResources().getStringArray(R.array.Audio127882_track_files),
				titles, context.getResources().getStringArray(R.array.Audio127882_track_descriptions),
				context.getResources().getStringArray(R.array.Audio127882_track_types)).build();
		assertEquals(3, expanded.size());
		assertEquals("bass_drop.wav", expanded.getUri(0));
		assertEquals(titles[0], expanded.getItem(0).title);
		assertEquals("echo_shot.wav", expanded.getUri(1));
		assertEquals("laser.wav", expanded.getUri(2));
		assertTrue(expanded.getItem(2).isAsset());
		// Both the folder and the name of the expanded list are the storage key it was created
		// with.
		assertEquals("Audio127882/playlist_2", expanded.folder);
		assertEquals("Audio127882/playlist_2", expanded.name);

		Playlist.PlaylistExpander broken = new Playlist.PlaylistExpander("id", "Audio127882/playlist_2");
		// A "playlist"-typed entry pointing at none.m3u makes build return null instead of a list.
		assertNull(broken.addTracks(new String[] {"none.m3u"}, new String[] {"None"}, new String[] {""},
				new String[] {"playlist"}).build());
	}
}
