/*
 * Swaps a menu item between a progress action view shown on the bar and its normal overflow form.
 */
package unnamed;

import android.view.MenuItem;

import com.tallarix.dancehallsoundeffects.R;

/** An indeterminate progress in place of the refresh menu item while the playlist manager works. */
public final class RefreshAnimationUtils {

    public static void start(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
        // ALWAYS puts the progress on the action bar, where it can be seen while the work runs.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /** The refresh item goes back to the overflow menu, where the menus keep it. */
    public static void stop(MenuItem item) {
        item.setActionView(null);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }
}
