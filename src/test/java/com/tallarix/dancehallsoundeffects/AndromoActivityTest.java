/*
 * Robolectric tests of the shared screen base class, driven through TestScreen, a minimal subclass
 * whose hooks all give fixed answers. One test sets the screen up fully. It checks the toolbar
 * title, the Up affordance, the colour handed to the swatch hook, and that Up starts the dashboard
 * and finishes the screen. The other test swaps in an unknown parent class name and checks that
 * the parent is no longer reachable.
 */
package com.tallarix.dancehallsoundeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
	/** A screen as the five fill in the hooks. */
	public static class TestScreen extends AndromoActivity {
		/**
		 * Null means the parents come from the string-array resource; a test assigns it to try
		 * other class names.
		 */
		String[] parents;
		/**
		 * Last colour the base class passed to onToolbarSwatchReady; 0 until that hook runs.
		 */
		int swatchColor;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setToolbarTitle(R.string.Audio118362_activity_title);
		}

		@Override
		protected void setContentView() {
			setContentView(R.layout.audio_main);
		}

		@Override
		protected boolean isToolbarEnabled() {
			return true;
		}

		@Override
		protected boolean isParentReachable() {
			// The checker reads getParentClassNamesArray, so assigning parents changes its answer
			// too.
			return new AndromoActivity.ParentChecker().isReachable(this, "material");
		}

		@Override
		public String[] getParentClassNamesArray() {
			// The parents field, when set, replaces the resource array for every caller of this
			// method.
			return parents != null ? parents : getResources().getStringArray(R.array.activity_000_classes);
		}

		@Override
		protected void onToolbarSwatchReady(int color, int textColor) {
			swatchColor = color;
		}

		@Override
		protected boolean getHandleCustomWindowColor() {
			return false;
		}

		@Override
		protected boolean isDetailActivity() {
			return false;
		}

		@Override
		protected String getActivityTitleForAnalytics() {
			return getString(R.string.Audio118362_activity_title);
		}

		@Override
		protected String getActivityTypeForAnalytics() {
			return "Soundboard";
		}
	}

	@Test
	public void toolbarShowsTheTitleAndUpOpensTheParentScreen() {
		TestScreen screen = Robolectric.setupActivity(TestScreen.class);
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		assertEquals("Air Horns", toolbar.getTitle().toString());
		// DISPLAY_HOME_AS_UP is one bit among the display options, so the mask isolates it.
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// The expected value is read from resources, so the comparison holds whatever the colour
		// resource contains.
		assertEquals(ContextCompat.getColor(screen, R.color.primary), screen.swatchColor);

		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals(DashboardActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Up both starts the parent screen and finishes this one.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aParentThatIsNoScreenOfTheAppIsNotReachable() {
		TestScreen screen = Robolectric.setupActivity(TestScreen.class);
		// Assigned after setup, so only the direct isReachable call below sees the unknown name.
		screen.parents = new String[] {"com.tallarix.dancehallsoundeffects.NoSuchScreen"};
		assertFalse(new AndromoActivity.ParentChecker().isReachable(screen, "material"));
	}
}
