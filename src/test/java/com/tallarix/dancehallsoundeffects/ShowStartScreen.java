/*
 * Starts DashboardActivity and prints its title, then the dest_title text of each child in
 * dashboard_list, indented by two spaces.
 */
package com.tallarix.dancehallsoundeffects;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Not a test: README's start command runs it to start the launcher and print what it shows. */
@RunWith(RobolectricTestRunner.class)
public class ShowStartScreen {
	@Test
	public void show() {
		DashboardActivity activity = Robolectric.setupActivity(DashboardActivity.class);
		System.out.println(activity.getTitle());
		ViewGroup list = (ViewGroup) activity.findViewById(R.id.dashboard_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.dest_title)).getText());
		}
	}
}
