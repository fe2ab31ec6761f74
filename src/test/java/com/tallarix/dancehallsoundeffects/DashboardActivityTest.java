/*
 * Launches DashboardActivity and checks that its list shows five rows whose dest_title texts
 * appear in the order of titles, and that clicking each row starts the activity of the matching
 * screen class.
 */
package com.tallarix.dancehallsoundeffects;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
	@Test
	public void listsTheFiveScreensAndATapOpensEach() {
		DashboardActivity activity = Robolectric.setupActivity(DashboardActivity.class);
		ViewGroup list = (ViewGroup) activity.findViewById(R.id.dashboard_list);
		// screens and titles are parallel arrays in row order, so the third row opens Audio127608.
		String[] screens = {"Audio118362", "Audio118479", "Audio127608", "Audio127882", "Audio127895"};
		String[] titles = {"Air Horns", "Sirens and Whistles", "Riddim Player", "Dub Effects", "Sound Clash"};
		assertEquals(5, list.getChildCount());
		for (int i = 0; i < 5; i++) {
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.dest_title)).getText().toString());
			list.getChildAt(i).performClick();
			// Each started activity is popped from the queue, so each check sees only the activity
			// started by the latest click.
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals("com.tallarix.dancehallsoundeffects." + screens[i], started.getComponent().getClassName());
		}
	}
}
