/*
 * Resolves data-binding layouts for the binding runtime. Both getDataBinder overloads pass the
 * component, views and layout id unchanged to one BinderMapperBase, which is created along with
 * the mapper. getLayoutId turns a root view's layout tag back into a layout resource id.
 */
package android.databinding;

import android.view.View;

import com.tallarix.dancehallsoundeffects.R;

import unnamed.BinderMapperBase;
import unnamed.BindingComponent;

/**
 * The mapper the data-binding runtime (DataBindingUtil) calls; it hands each layout on to the
 * app's LayoutBinderMapper.
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 16;

    private final BinderMapperBase mapper = BinderMapperBase.create();

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        return mapper.bindLayoutView((BindingComponent) bindingComponent, view, layoutId);
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return mapper.bindLayoutViews((BindingComponent) bindingComponent, views, layoutId);
    }

    /**
     * A null or unknown tag gives 0, which is never a valid resource id. For example,
     * "layout/audio_main_0" gives R.layout.audio_main.
     */
    int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/audio_main_0":
                return R.layout.audio_main;
            case "layout/data_dummy_0":
                return R.layout.data_dummy;
            case "layout/group_list_bubble_dest_title_01_0":
                return R.layout.group_list_bubble_dest_title_01;
            case "layout/material_dashboard_vertical_main_0":
                return R.layout.material_dashboard_vertical_main;
            default:
                return 0;
        }
    }

    String convertBrIdToString(int id) {
        return null;
    }
}
