/*
 * Exercises three screen helpers on real views. The first is AudioListAdapter, whose rows come
 * from a Playlist built out of the Audio118362 resource arrays. The second is TimeFormatter's
 * minutes:seconds text. The third is RefreshAnimationUtils, which swaps a menu item's action view.
 * The adapter test lays the list out at a fixed size so rows exist, then clicks a row and opens
 * its context menu, checking the positions both listeners receive.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tallarix.dancehallsoundeffects.Playlist;
import com.tallarix.dancehallsoundeffects.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {
	@Test
	public void rowsShowTitlesAndReportTheirPositions() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		Playlist.Builder builder = new Playlist.Builder(activity);
		builder.addTracks(activity, R.array.Audio118362_track_files, R.array.Audio118362_track_titles,
				R.array.Audio118362_track_descriptions, R.array.Audio118362_track_types);
		Playlist playlist = builder.build();
		// Index 1 is the current track, so the second row must be activated and the third not.
		playlist.setCurrentIndex(1);
		final List<Integer> clicks = new ArrayList<>();
		final List<Integer> menus = new ArrayList<>();
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new AudioListAdapter(activity, new AudioListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				clicks.add(position);
			}
		}, new AudioListAdapter.OnItemContextMenuListener() {
			@Override
			public void onCreateItemContextMenu(ContextMenu menu, int position) {
				menus.add(position);
			}
		}, playlist, R.layout.audio_list_row_audio118362));
		activity.setContentView(list);
		// No layout pass runs on its own here, and RecyclerView creates its rows only during
		// layout. The list is therefore measured and laid out by hand at 480 by 800, which must
		// yield exactly three rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		assertEquals(3, list.getChildCount());
		View row = list.getChildAt(2);
		assertEquals("Gun Finger", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		assertTrue(list.getChildAt(1).isActivated());
		assertFalse(row.isActivated());
		row.performClick();
		row.showContextMenu();
		// Both listeners must get adapter position 2, the third row's.
		assertEquals(2, (int) clicks.get(0));
		assertEquals(2, (int) menus.get(0));
	}

	@Test
	public void formatsMinutesAndSeconds() {
		// Input is milliseconds with seconds truncated: 59999 ms gives 0:59, not 1:00, and 187000
		// ms is 187 s, which is 3 minutes 7 seconds.
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("3:07", TimeFormatter.format(187000));
	}

	@Test
	public void refreshItemShowsProgressUntilStopped() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		MenuBuilder menu = new MenuBuilder(activity);
		// A MenuBuilder lets the menu resource be inflated without an options-menu callback.
		activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		MenuItem refresh = menu.findItem(R.id.refresh);
		// start puts a ProgressBar in as the item's action view; stop removes it, leaving null.
		RefreshAnimationUtils.start(refresh);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		RefreshAnimationUtils.stop(refresh);
		assertNull(refresh.getActionView());
	}
}
