package com.tallarix.dancehallsoundeffects;

import android.content.res.AssetFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	@Test
	public void probe() throws Exception {
		for (String f : new String[] {"Audio127895/playlist_3/clash_bell.wav", "Audio127895/playlist_3/rewind.wav"}) {
			AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(f);
			System.out.println("PROBE " + f + " " + fd.getFileDescriptor() + " " + fd.getStartOffset() + " " + fd.getLength());
		}
	}
}
