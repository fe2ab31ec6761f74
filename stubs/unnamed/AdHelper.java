/*
 * A null container is left alone; refresh does nothing.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service (content ads shown in R.id.contentAdLayout), which can't be
 * had here: it loads no ad and leaves the ad area empty and hidden.
 */
public final class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** Restart hook of the ad service. */
    public static void refresh() {
    }
}
