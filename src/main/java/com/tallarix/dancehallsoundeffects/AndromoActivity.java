/*
 * onCreate prepares the network utilities and has the subclass lay out its screen through the
 * data-binding setContentView. It then installs the toolbar, showing Up only when the subclass
 * reports the parent as reachable. After creation, onPostCreate passes the theme's primary colour
 * to the subclass. Choosing Up in the menu starts the first parent class name and finishes this
 * screen.
 */
package com.tallarix.dancehallsoundeffects;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import unnamed.NetworkUtils;
import unnamed.ThemeHelper;

/**
 * Base of the sound screens: the screen's layout (bound through data binding), its toolbar with
 * the title the screen gives and the Up button to the parent screen, and the hooks the screens
 * fill in.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Whether the parent screen can be opened with Up: the first of the screen's parent class
	 * names is an activity of this app. Every theme of the app has the toolbar that carries Up.
	 */
	public static class ParentChecker {
		public ParentChecker() {
		}

		public boolean isReachable(Context context, String themeName) {
			// The context must be an AndromoActivity or the cast throws; an empty parent array
			// gives false.
			String[] parents = ((AndromoActivity) context).getParentClassNamesArray();
			// resolveActivityInfo returns null when no installed activity matches the class name,
			// so an unknown parent also gives false.
			return parents.length > 0
					&& new Intent().setClassName(context, parents[0]).resolveActivityInfo(context.getPackageManager(), 0) != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NetworkUtils.init(getApplicationContext());
		// The layout has to be set before the toolbar lookup below, since R.id.toolbar is found
		// inside it.
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			// setSupportActionBar has just run, so getSupportActionBar is not null here.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/**
	 * The layout goes through data binding, so LayoutBinderMapper binds it. DataBindingUtil's own
	 * setContentView(Activity, int) calls back into this method, so the layout is inflated here
	 * and set as a view.
	 */
	@Override
	public void setContentView(int layoutResID) {
		// Inflated with no parent and not attached, so the binding's root view becomes the whole
		// content view.
		super.setContentView(DataBindingUtil.inflate(getLayoutInflater(), layoutResID, null, false).getRoot());
	}

	/** The screen's views exist now; the toolbar colour is the theme's primary colour. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeHelper.getThemeColor(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Common menu handling after the screen inflated its menu; extraItem adds nothing here. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItem) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Up opens the first parent screen. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			// CLEAR_TOP brings back an existing parent instance in the task and closes the screens
			// above it, instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Hook of the ad service for an ad load that comes late; the ad stand-in loads nothing. */
	public void onDelayedAdLoad() {
	}

	/** Calls setContentView(int) with the screen's layout. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	/** Called once the toolbar colours are known; -1 means none. */
	protected abstract void onToolbarSwatchReady(int color, int textColor);

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();
}
