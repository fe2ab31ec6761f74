/*
 * Checks three pieces the app supplies to its layouts and to Glide: the start screen's
 * AspectRatioImageView bubble, DetachingRecyclerView's release of its adapter, and the Glide
 * module declared in the manifest. Each test gets a context or an inflated, laid-out screen from
 * DashboardActivity built by Robolectric.
 */
package com.tallarix.dancehallsoundeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AudioListAdapter;

/** The views and hooks the app offers to its layouts and to Glide. */
@RunWith(RobolectricTestRunner.class)
public class ViewsAndHooksTest {
	@Test
	public void theStartScreensBubbleTakesItsWidthFromTheImagesAspectRatio() {
		DashboardActivity activity = Robolectric.setupActivity(DashboardActivity.class);
		ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.dashboard_list)).getChildAt(0);
		View bubble = row.getChildAt(0);
		assertTrue(bubble instanceof AspectRatioImageView);
		assertTrue(bubble.getHeight() > 0);
		// Width must equal the nonzero height, so the bubble's width is derived from its laid-out
		// height at a one-to-one ratio.
		assertEquals(bubble.getHeight(), bubble.getWidth());
	}

	@Test
	public void aDetachedListLetsGoOfItsAdapter() {
		DashboardActivity activity = Robolectric.setupActivity(DashboardActivity.class);
		ViewGroup list = (ViewGroup) activity.findViewById(R.id.dashboard_list);
		DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
		// The nulls leave the adapter without listeners or playlist; only its identity is checked.
		RecyclerView.Adapter adapter = new AudioListAdapter(activity, null, null, null, R.layout.audio_list_row_audio118362);
		recycler.setAdapter(adapter);
		list.addView(recycler);
		assertSame(adapter, recycler.getAdapter());
		// Removing the view detaches it from the window, and that detach is what clears the
		// adapter.
		list.removeView(recycler);
		assertNull(recycler.getAdapter());
	}

	@Test
	public void glideFindsTheConfigurationInTheManifestAndDecodesToArgb8888() throws Exception {
		Context context = Robolectric.setupActivity(DashboardActivity.class).getApplicationContext();
		// Parses the application manifest for declared GlideModule entries; exactly one must be
		// found.
		List<GlideModule> modules = new ManifestParser(context).parse();
		assertEquals(1, modules.size());
		GlideBuilder builder = new GlideBuilder(context);
		modules.get(0).applyOptions(context, builder);
		// decodeFormat is private in GlideBuilder, so it is read by reflection. If the field were
		// renamed, getDeclaredField would throw NoSuchFieldException.
		Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertTrue(modules.get(0) instanceof GlideConfiguration);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
	}
}
