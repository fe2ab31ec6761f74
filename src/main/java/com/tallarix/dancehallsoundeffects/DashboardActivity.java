/*
 * Builds the start screen at run time: for each entry of SCREENS it inflates a row, sets the title
 * at the same index of TITLES, and on a tap starts the activity whose class name is the package
 * name plus that entry. SCREENS and TITLES are parallel arrays and must keep the same length and
 * order.
 */
package com.tallarix.dancehallsoundeffects;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unnamed.GroupListBubbleDestTitle01Binding;
import unnamed.MaterialDashboardVerticalBinding;

/**
 * The start screen: one row for each sound screen; a tap opens that screen.
 */
public class DashboardActivity extends AppCompatActivity {
	private static final String[] SCREENS = {"Audio118362", "Audio118479", "Audio127608", "Audio127882", "Audio127895"};
	private static final int[] TITLES = {R.string.Audio118362_activity_title, R.string.Audio118479_activity_title,
			R.string.Audio127608_activity_title, R.string.Audio127882_activity_title, R.string.Audio127895_activity_title};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MaterialDashboardVerticalBinding main = DataBindingUtil.setContentView(this, R.layout.material_dashboard_vertical_main);
		ViewGroup list = (ViewGroup) main.getRoot();
		LayoutInflater inflater = getLayoutInflater();
		for (int i = 0; i < SCREENS.length; i++) {
			// e.g. package P and entry "Audio118362" give "P.Audio118362"; the final local gives
			// each listener its own screen.
			final String screen = getPackageName() + "." + SCREENS[i];
			// attachToRoot is false because the row is added by addView below, after its title is
			// set.
			GroupListBubbleDestTitle01Binding row = DataBindingUtil.inflate(inflater, R.layout.group_list_bubble_dest_title_01, list, false);
			((TextView) row.getRoot().findViewById(R.id.dest_title)).setText(TITLES[i]);
			row.getRoot().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent().setClassName(DashboardActivity.this, screen));
				}
			});
			list.addView(row.getRoot());
		}
	}
}
