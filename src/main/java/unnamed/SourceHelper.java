/*
 * getSourceId gives the string resource id of the application's label, which getSourceName turns
 * into text.
 */
package unnamed;

import android.content.Context;

/** The source named in share texts ("Listening to …"): the application's label. */
public final class SourceHelper {

    public static int getSourceId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getSourceName(Context context, int sourceId) {
        return context.getString(sourceId);
    }
}
