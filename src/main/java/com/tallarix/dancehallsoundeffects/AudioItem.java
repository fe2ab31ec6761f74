/*
 * Holds one track's text fields, its uri and its TrackType, and carries it between screens and the
 * service as a Parcelable. The uri alone is the track's identity: matches and areSame compare
 * nothing else, so two items with different titles but one uri count as the same track. isRemote
 * looks only at the uri's scheme, and isDownloadable adds the FILE type to that. writeToParcel and
 * the Parcel constructor must keep the same field order, and the type travels by name.
 */
package com.tallarix.dancehallsoundeffects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is the asset name, file path or URL, and the cache key.
 * Parcelable (not Serializable), so screens keep it in their state and send it in intents.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of the *_track_types entries: asset, file (a remote file), stream (a live
	 * stream) and playlist (an .m3u list to expand).
	 */
	public enum TrackType {
		ASSET, FILE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** Parses a track types entry such as "asset". */
		static TrackType fromWord(final String word) {
			// Trims and upper-cases with Locale.US, so " asset " becomes ASSET whatever the device
			// locale; an unknown word makes valueOf throw IllegalArgumentException, and a null
			// word throws NullPointerException at trim().
			return valueOf(word.trim().toUpperCase(Locale.US));
		}
	}

	/**
	 * One instance is shared by every caller of empty(); its uri, title and description are empty
	 * strings and its type is FILE.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String uri;
	public TrackType type;

	public AudioItem(final String uri, final String title, final String description,
			final TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	protected AudioItem(final Parcel in) {
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		description = in.readString();
		uri = in.readString();
		final String typeName = in.readString();
		// A null type was written as a null string, so it comes back as null instead of reaching
		// valueOf.
		type = typeName == null ? null : TrackType.valueOf(typeName);
	}

	/** The shared empty item: no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when the uri is a network link. */
	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** A remote file the cache may download. */
	public boolean isDownloadable() {
		return type == TrackType.FILE && isRemote();
	}

	/** The uri names an APK asset. */
	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** Same track: same uri. */
	public boolean matches(final AudioItem other) {
		// Null-aware uri comparison: two items whose uris are both null match, and a null other
		// never matches.
		return other != null && (uri == null ? other.uri == null : uri.equals(other.uri));
	}

	public static boolean areSame(final AudioItem a, final AudioItem b) {
		// The same reference, including both null, is the same; otherwise a null a gives false and
		// a non-null a defers to matches.
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Parcel strings carry no names, so this order must mirror the Parcel constructor field by
		// field.
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(description);
		dest.writeString(uri);
		dest.writeString(type == null ? null : type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
