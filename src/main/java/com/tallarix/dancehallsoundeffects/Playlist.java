/*
 * Keeps an ordered list of AudioItems, a current index (-1 for none) and playOrder, the order next
 * and previous walk. In SEQUENTIAL mode a position equals its item index; in SHUFFLE mode
 * playPosition first builds a shuffled order through shuffle() and then maps through playOrder, so
 * both modes share next and previous. Builder fills a playlist from a screen's four parallel
 * resource arrays, PlaylistLoader writes and reads one as JSON in the app's files dir, and
 * PlaylistExpander builds one on a worker thread, replacing playlist entries by the lines of their
 * asset .m3u. Builder stores the application context in a static field that the expander reads
 * later, so a Builder must have been made first.
 */
package com.tallarix.dancehallsoundeffects;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen with the current index and the play order that next and previous
 * follow. Screens build it from their resource arrays; the playlist managers save, load and
 * expand it.
 */
public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/** How play advances: soundboards play MANUAL, players AUTOMATIC. */
	public enum PlayMode {
		MANUAL, AUTOMATIC
	}

	/** Why the current index moves. */
	public enum ChangeSource {
		MANUAL
	}

	/** The application context kept by Builder, for the expander to read asset lists. */
	private static Context appContext;

	/**
	 * One generator shared by every shuffle.
	 */
	private static final Random random = new Random();

	public String id;
	public String name;
	public String folder;
	public String title;
	public String description;
	public String author;
	public String genre;
	public String artworkUrl;
	/**
	 * type, repeat and shuffle keep these defaults until Builder.build copies the builder's
	 * values.
	 */
	public PlayMode type = PlayMode.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The player state copied from the service when this list replaces the service's list. */
	public AudioService.State playerState = AudioService.State.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** Item indices in play order. */
	int[] playOrder = new int[0];
	/** Whether shuffle() made the play order; in SHUFFLE mode next and previous make it first. */
	private boolean shuffled;
	/**
	 * -1 means no current item; setCurrentIndex stores any value unchecked, and getCurrentItem
	 * gives null for one out of range.
	 */
	private int currentIndex = -1;

	Playlist() {
	}

	private void add(final AudioItem item) {
		// playOrder grows by one and gets the new item's index appended, so an unshuffled order
		// stays 0..n-1; e.g. {0,1} becomes {0,1,2}, and a shuffled {2,0,1} becomes {2,0,1,3}.
		items.add(item);
		final int[] order = new int[items.size()];
		System.arraycopy(playOrder, 0, order, 0, playOrder.length);
		order[playOrder.length] = playOrder.length;
		playOrder = order;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(final int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(final int index) {
		return index == getCurrentIndex();
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < size();
	}

	/** The cache key of the item at index, "" out of range. */
	public String getUri(final int index) {
		final AudioItem item = getItem(index);
		return item == null ? "" : item.uri;
	}

	public int indexOf(final AudioItem item) {
		// AudioItem does not override equals, so this finds the very object; indexOfUri finds an
		// item by its uri.
		return items.indexOf(item);
	}

	public int indexOfUri(final String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Items with a null uri are skipped, so a null argument gives -1.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Position of the current item in the play order, -1 for none. */
	private int playPosition() {
		// Sequential order: the position is the item index itself.
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return isValidIndex(currentIndex) ? currentIndex : -1;
		}
		if (!shuffled) {
			// The first use in SHUFFLE mode builds the shuffled order.
			shuffle();
		}
		// Linear search; -1 when currentIndex is -1 or otherwise absent from the order.
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == currentIndex) {
				return i;
			}
		}
		return -1;
	}

	/** Item index at a position of the play order. */
	private int itemAt(final int position) {
		// Positions passed in are always in 0..size()-1, which playOrder covers.
		return shuffleMode == ShuffleMode.SHUFFLE ? playOrder[position] : position;
	}

	/**
	 * Moves to the next item of the play order. ONE_TRACK keeps the current index, ALL_TRACKS
	 * wraps round from the last to the first, and OFF leaves no current item (-1) past the last.
	 * With no current item, play starts at the first. The source is always MANUAL.
	 */
	public void next(final ChangeSource source) {
		if (size() == 0) {
			currentIndex = -1;
			return;
		}
		final int position = playPosition();
		// With currentIndex -1, shuffle() finds nothing to move to the front, so a shuffled list
		// starts at a random item.
		if (position == -1) {
			currentIndex = itemAt(0);
		} else if (repeatMode == RepeatMode.ONE_TRACK) {
			return;
		} else if (position + 1 < size()) {
			currentIndex = itemAt(position + 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = itemAt(0);
		} else {
			currentIndex = -1;
		}
	}

	/**
	 * Moves to the previous item of the play order. ONE_TRACK keeps the current index,
	 * ALL_TRACKS wraps round from the first to the last, and OFF stays on the first. With no
	 * current item, play starts at the last.
	 */
	public void previous() {
		if (size() == 0) {
			currentIndex = -1;
			return;
		}
		final int position = playPosition();
		if (position == -1) {
			// No current item starts from the last position.
			currentIndex = itemAt(size() - 1);
		} else if (repeatMode == RepeatMode.ONE_TRACK) {
			return;
		} else if (position > 0) {
			currentIndex = itemAt(position - 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			// Wraps to the last position; with OFF no branch matches, so the first item stays
			// current.
			currentIndex = itemAt(size() - 1);
		}
	}

	/** Makes a new random play order that starts with the current item. */
	public void shuffle() {
		// Set first so playPosition does not shuffle again on each call; switching back to SHUFFLE
		// later reuses this order.
		shuffled = true;
		// Fisher–Yates: each step swaps position i with a random j in 0..i, giving every
		// permutation the same chance.
		for (int i = playOrder.length - 1; i > 0; i--) {
			final int j = random.nextInt(i + 1);
			final int swap = playOrder[i];
			playOrder[i] = playOrder[j];
			playOrder[j] = swap;
		}
		// The current item then moves to the front, so the new order begins where play is; e.g.
		// {2,0,1} with current 1 becomes {1,0,2}.
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == currentIndex) {
				playOrder[i] = playOrder[0];
				playOrder[0] = currentIndex;
				break;
			}
		}
	}

	public boolean isSame(final Playlist other) {
		// Only ids are compared; a list with a null id is never the same, not even as itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** This very object: the service holds this instance, so nothing needs realigning. */
	public boolean equalsPlaylist(final Object other) {
		return other == this;
	}

	/** The same items in the same play order. */
	public boolean hasSameTracks(final Playlist other) {
		if (other == this) {
			return true;
		}
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			// Compares in play order through each list's own itemAt, so the same items shuffled
			// differently do not count as the same tracks; items match by uri.
			if (!AudioItem.areSame(items.get(itemAt(i)), other.items.get(other.itemAt(i)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when a track type entry is a playlist, so the tracks must come through the manager's
	 * EXPAND instead of being built in place.
	 */
	public static boolean isExpandable(final Context context, final int typesArrayRes,
			final int filesArrayRes) {
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesArrayRes);
		final String[] files = resources.getStringArray(filesArrayRes);
		// Stops at the shorter array; files serves only as that bound, and an unknown type word
		// throws from fromWord.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/** Debug hook; does nothing. */
	public static void checkState() {
	}

	private static String read(final InputStream in) throws IOException {
		// The stream is closed in finally even when reading fails; the bytes are decoded as UTF-8
		// only after all are read, so a character split between buffers stays whole.
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** Builds a screen's playlist from its resource arrays. */
	public static class Builder {
		/** The screen's root path "AudioNNNNNN/playlist_K": the name and asset folder. */
		public String storageKey;
		/** The screen's class name: the playlist id. */
		public String ownerClassName;
		public PlayMode type = PlayMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final Playlist playlist = new Playlist();

		public Builder(final Context context) {
			// The application context outlives the screen, and PlaylistExpander reads it from the
			// static field.
			appContext = context.getApplicationContext();
		}

		/** Adds one item per entry of the four parallel arrays. */
		public Builder addTracks(final Context context, final int filesRes, final int titlesRes,
				final int descriptionsRes, final int typesRes) {
			final Resources resources = context.getResources();
			final String[] files = resources.getStringArray(filesRes);
			final String[] titles = resources.getStringArray(titlesRes);
			final String[] descriptions = resources.getStringArray(descriptionsRes);
			final String[] types = resources.getStringArray(typesRes);
			// The files array drives the loop; a shorter titles, descriptions or types array
			// throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length; i++) {
				playlist.add(new AudioItem(files[i], titles[i], descriptions[i],
						AudioItem.TrackType.fromWord(types[i])));
			}
			return this;
		}

		public Playlist build() {
			// The screen's class name becomes the id that AudioService compares with
			// EXTRA_PLAYLIST_ID; storageKey serves as both name and asset folder.
			playlist.id = ownerClassName;
			playlist.name = storageKey;
			playlist.folder = storageKey;
			playlist.type = type;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			// The builder's own instance is returned, so a second build() gives the same object.
			return playlist;
		}
	}

	/** Saves a playlist to, and reads one from, a JSON file in the app's files dir. */
	public static class PlaylistLoader {
		public enum State {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * volatile so another thread sees CANCELLED; setState never overwrites it.
		 */
		public volatile State state = State.PENDING;
		/** Epoch ms of the save, stored in the file. */
		public long timestamp;
		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(final Playlist toWrite) {
			playlist = toWrite;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isFailed() {
			return state == State.FAILED;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		private void setState(final State newState) {
			// CANCELLED is final: later RUNNING, DONE or FAILED are ignored.
			if (state != State.CANCELLED) {
				state = newState;
			}
		}

		/** Opens the app-private file and reads its save time. */
		public void open(final Context context, final String fileName) throws IOException {
			setState(State.RUNNING);
			try {
				// The whole file is read and parsed here; a missing timestamp throws
				// JSONException, which is turned into IOException like a read error.
				json = new JSONObject(Playlist.read(context.openFileInput(fileName)));
				timestamp = json.getLong("timestamp");
			} catch (final IOException e) {
				setState(State.FAILED);
				throw e;
			} catch (final JSONException e) {
				setState(State.FAILED);
				throw new IOException(e);
			}
		}

		/** Parses the opened file into a playlist. */
		public Playlist read(final Context context) throws IOException {
			// open() must have run first, since json is set there.
			try {
				final Playlist result = new Playlist();
				// A key absent from the file comes back as null through optString's fallback.
				result.id = json.optString("id", null);
				result.name = json.optString("name", null);
				result.folder = json.optString("folder", null);
				result.title = json.optString("title", null);
				result.description = json.optString("description", null);
				result.author = json.optString("author", null);
				result.genre = json.optString("genre", null);
				result.artworkUrl = json.optString("artworkUrl", null);
				result.type = PlayMode.valueOf(json.getString("type"));
				final JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					final JSONObject track = tracks.getJSONObject(i);
					final AudioItem item = new AudioItem(track.getString("uri"),
							track.optString("title", null), track.optString("description", null),
							AudioItem.TrackType.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					// add builds a sequential play order; repeat and shuffle modes are not in the
					// file and stay at their defaults.
					result.add(item);
				}
				setState(State.DONE);
				return result;
			} catch (final JSONException e) {
				setState(State.FAILED);
				throw new IOException(e);
			}
		}

		/** Writes the playlist given to the constructor with the current time. */
		public void write(final Context context, final String fileName) throws IOException {
			setState(State.RUNNING);
			try {
				final JSONObject out = new JSONObject();
				// The save time that open() reads back into timestamp.
				out.put("timestamp", System.currentTimeMillis());
				out.put("id", playlist.id);
				out.put("name", playlist.name);
				out.put("folder", playlist.folder);
				out.put("title", playlist.title);
				out.put("description", playlist.description);
				out.put("author", playlist.author);
				out.put("genre", playlist.genre);
				out.put("artworkUrl", playlist.artworkUrl);
				out.put("type", playlist.type.name());
				final JSONArray tracks = new JSONArray();
				for (final AudioItem item : playlist.items) {
					final JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					// Each item needs a type here, since name() is called on it.
					track.put("type", item.type.name());
					tracks.put(track);
				}
				out.put("items", tracks);
				// MODE_PRIVATE replaces an existing file of the same name.
				final OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
				setState(State.DONE);
			} catch (final IOException e) {
				setState(State.FAILED);
				throw e;
			} catch (final JSONException e) {
				setState(State.FAILED);
				throw new IOException(e);
			}
		}
	}

	/**
	 * Turns the four track arrays into a playlist on the manager's worker thread: an entry of
	 * type playlist is replaced by the tracks of its asset .m3u, other entries stay as they are.
	 * An .m3u that cannot be read makes build() return null.
	 */
	public static class PlaylistExpander {
		public String title;
		public String description;
		public String author;
		public String genre;
		public String artworkUrl;
		/** The asset folder of the lists and tracks; the name unless the template gives one. */
		public String folder;
		private final Playlist playlist = new Playlist();
		private volatile boolean cancelled;
		private volatile boolean running;
		private volatile boolean done;
		private boolean failed;

		public PlaylistExpander(final String id, final String name) {
			playlist.id = id;
			playlist.name = name;
			// The folder defaults to the name and may be changed before addTracks, which reads it
			// to find each .m3u.
			folder = name;
		}

		public PlaylistExpander addTracks(final String[] files, final String[] titles,
				final String[] descriptions, final String[] types) {
			// running and done are volatile, so a thread polling isRunning or isPending sees the
			// progress.
			running = true;
			try {
				// Checked on every entry, so cancel() from another thread stops the loop; tracks
				// added so far stay.
				for (int i = 0; i < files.length && !cancelled; i++) {
					final AudioItem.TrackType type = AudioItem.TrackType.fromWord(types[i]);
					if (type == AudioItem.TrackType.PLAYLIST) {
						addListTracks(files[i], descriptions[i]);
					} else {
						playlist.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} catch (final IOException e) {
				e.printStackTrace();
				// One unreadable list fails the whole expansion; finally still marks it done.
				failed = true;
			} finally {
				running = false;
				done = true;
			}
			return this;
		}

		private void addListTracks(final String listFile, final String description)
				throws IOException {
			// Same folder rule as the service: e.g. folder "X" and list "a.m3u" open "X/a.m3u".
			final String path = folder == null || "".equals(folder) ? listFile : folder + "/" + listFile;
			final BufferedReader reader = new BufferedReader(new InputStreamReader(
					appContext.getAssets().open(path), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null && !cancelled) {
					line = line.trim();
					// Blank lines and # lines such as #EXTM3U are skipped; every other line is an
					// asset name relative to the folder, which build() also gives the playlist.
					if (line.length() > 0 && !line.startsWith("#")) {
						final int dot = line.lastIndexOf('.');
						// The title is the name before its last dot; e.g. "beat.mp3" gives "beat",
						// while ".hidden" (dot at 0) and "beat" keep the whole line.
						playlist.add(new AudioItem(line, dot > 0 ? line.substring(0, dot) : line,
								description, AudioItem.TrackType.ASSET));
					}
				}
			} finally {
				reader.close();
			}
		}

		public Playlist build() {
			// build() does not wait for addTracks; it returns whatever was added unless a list
			// read failed.
			if (failed) {
				return null;
			}
			playlist.folder = folder;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.genre = genre;
			playlist.artworkUrl = artworkUrl;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			// Pending means addTracks has not started and cancel() was not called.
			return !running && !done && !cancelled;
		}
	}
}
