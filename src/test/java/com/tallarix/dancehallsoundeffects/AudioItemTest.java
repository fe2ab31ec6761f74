/*
 * Checks AudioItem two ways: a trip through a Parcel keeps title, description, artist and type and
 * gives an item that areSame matches to the original; and only a remote FILE-type item counts as
 * downloadable, while a remote live stream does not and a bare asset name is neither remote nor
 * downloadable.
 */
package com.tallarix.dancehallsoundeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {
	@Test
	public void goesThroughAParcel() {
		AudioItem item = new AudioItem("https://127.0.0.1/riddim.mp3", "Riddim", "A riddim", AudioItem.TrackType.FILE);
		item.artist = "Selector";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		// The parcel is rewound so the read starts at the data just written.
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();
		assertEquals("Riddim", copy.title);
		assertEquals("A riddim", copy.description);
		assertEquals("Selector", copy.artist);
		assertEquals(AudioItem.TrackType.FILE, copy.type);
		assertTrue(AudioItem.areSame(item, copy));
		assertFalse(AudioItem.areSame(copy, AudioItem.empty()));
		assertTrue(copy.isRemote() && copy.isDownloadable());
	}

	@Test
	public void onlyARemoteFileIsDownloadable() {
		AudioItem stream = new AudioItem("http://127.0.0.1/live", "Live", "", AudioItem.TrackType.STREAM);
		assertTrue(stream.isRemote() && stream.type.isLiveStream());
		assertFalse(stream.isDownloadable());
		AudioItem asset = new AudioItem("laser.wav", "Laser", "", AudioItem.TrackType.ASSET);
		assertFalse(asset.isRemote() || asset.isDownloadable());
	}
}
