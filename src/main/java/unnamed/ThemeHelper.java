/*
 * Reads single theme values through obtainStyledAttributes and recycles each TypedArray before
 * returning. The methods combine as follows: getAttrResourceId resolves a reference attribute to a
 * style id, createThemedContext layers that style over a context, and the two text-colour getters
 * read from the layered context. getThemeColor reads a colour from whatever context it is given.
 * None of the methods keeps state, so they can be called in any order.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

/** Colours and resources read from the current theme or from a theme overlay such as the toolbar's. */
public final class ThemeHelper {

    /** The resource a reference attribute of the theme points to (R.attr.toolbar_theme), 0 when unset. */
    public static int getAttrResourceId(Context context, int attrRes) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attrRes});
        // The second argument is the default, so a missing or non-reference attribute gives 0.
        int resourceId = values.getResourceId(0, 0);
        // After recycle the array returns to a shared pool and must not be read, so the value is
        // copied out first.
        values.recycle();
        return resourceId;
    }

    /**
     * Attributes read from the result resolve against themeRes first and then against the base
     * context's theme.
     */
    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The text and icon colour of the themed context, which stands out on its background. */
    public static int getPrimaryTextColor(Context themed) {
        TypedArray values = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // 0 when the attribute is absent, which as a colour is fully transparent black.
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The themed secondary text colour; without one, primary blended with the theme background. */
    public static int getSecondaryTextColor(Context themed, int primary) {
        TypedArray values = themed.obtainStyledAttributes(
                new int[] {android.R.attr.colorBackground, android.R.attr.textColorSecondary});
        // Index 0 is colorBackground and index 1 is textColorSecondary, following the array order.
        // Blending at 0.5 takes each ARGB channel's midpoint, so white text on black gives
        // 0xFF7F7F7F. When colorBackground is unset it defaults to primary, and the blend returns
        // primary unchanged.
        int color = values.hasValue(1) ? values.getColor(1, primary)
                : ColorUtils.blendARGB(primary, values.getColor(0, primary), 0.5f);
        values.recycle();
        return color;
    }

    /** The value of a colour attribute of the theme (R.attr.colorPrimary). */
    public static int getThemeColor(Context context, int attrRes) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attrRes});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
