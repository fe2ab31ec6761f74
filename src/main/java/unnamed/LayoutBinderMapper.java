/*
 * Turns a layout resource id and its inflated root view into the matching generated binding
 * object. bindLayoutView switches on the id and checks the root view's tag against the fixed
 * string for that layout. It constructs the binding only when the tag matches; layout ids it does
 * not handle give null. bindLayoutViews, the variant that takes several views, returns null for
 * every input.
 */
package unnamed;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.tallarix.dancehallsoundeffects.R;

final class LayoutBinderMapper extends BinderMapperBase {
    public LayoutBinderMapper() {
    }

    @Override
    public final ViewDataBinding bindLayoutView(BindingComponent bindingComponent, View view, int layoutId) {
        Object tag;
        // Each case follows the same shape: a null tag throws RuntimeException, a tag other than
        // the expected string throws IllegalArgumentException naming the received tag, and a match
        // returns the new binding built from the component and view.
        switch (layoutId) {
            case R.layout.audio_main:
                tag = view.getTag();
                if (tag == null) {
                    throw  new RuntimeException("view must have a tag");
                } else if ("layout/audio_main_0".equals(tag)) {
                    return new AudioMainBinding(bindingComponent, view);
                } else {
                    throw new IllegalArgumentException("The tag for audio_main is invalid. Received: " + String.valueOf(tag));
                }
            case R.layout.data_dummy:
                tag = view.getTag();
                if (tag == null) {
                    throw  new RuntimeException("view must have a tag");
                } else if ("layout/data_dummy_0".equals(tag)) {
                    return new DataDummyBinding(bindingComponent, view);
                } else {
                    throw new IllegalArgumentException("The tag for data_dummy is invalid. Received: " + String.valueOf(tag));
                }
            case R.layout.group_list_bubble_dest_title_01:
                tag = view.getTag();
                if (tag == null) {
                    throw  new RuntimeException("view must have a tag");
                } else if ("layout/group_list_bubble_dest_title_01_0".equals(tag)) {
                    return new GroupListBubbleDestTitle01Binding(bindingComponent, view);
                } else {
                    throw new IllegalArgumentException("The tag for group_list_bubble_dest_title_01 is invalid. Received: " + String.valueOf(tag));
                }
            case R.layout.material_dashboard_vertical_main:
                tag = view.getTag();
                if (tag == null) {
                    throw  new RuntimeException("view must have a tag");
                } else if ("layout/material_dashboard_vertical_main_0".equals(tag)) {
                    // The binding class name drops the trailing "main" of the layout name, so this
                    // pairing holds only because this case states it.
                    return new MaterialDashboardVerticalBinding(bindingComponent, view);
                } else {
                    throw new IllegalArgumentException("The tag for material_dashboard_vertical_main is invalid. Received: " + String.valueOf(tag));
                }
            // Any layout id not listed above returns null instead of throwing.
            default:
                return null;
        }
    }

    /**
     * Returns null whatever views or id are passed, so no layout is bound from several root views
     * here.
     */
    @Override
    public final ViewDataBinding bindLayoutViews(BindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }
}
