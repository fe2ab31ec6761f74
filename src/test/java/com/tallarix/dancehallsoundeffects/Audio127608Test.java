package com.tallarix.dancehallsoundeffects;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Audio127608Test {
	private static final String P = "com.tallarix.dancehallsoundeffects.";
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<Audio127608> controller;
	private Audio127608 screen;
	private AudioService player;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		player = Robolectric.buildService(AudioService.class).create().get();
		bindTo(new Intent(P + "audio.action.START", null, app, AudioService.class), player);
		bindTo(new Intent(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get());
	}

	private void bindTo(Intent intent, Service service) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	private void open() {
		DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
		((ViewGroup) dashboard.findViewById(R.id.dashboard_list)).getChildAt(2).performClick();
		controller = Robolectric.buildActivity(Audio127608.class, shadowOf(dashboard).getNextStartedActivity()).setup();
		idle();
		screen = controller.get();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	@Test
	public void probe() {
		open();
		System.out.println("TITLE " + screen.getSupportActionBar().getTitle() + " rows " + list().getChildCount());
		list().getChildAt(0).performLongClick();
		idle();
		System.out.println("DIALOG " + ShadowDialog.getLatestDialog());
	}
}
