/*
 * Abstract mapper from a layout id to its binding; create supplies the concrete
 * LayoutBinderMapper.
 */
package unnamed;

import android.databinding.ViewDataBinding;
import android.view.View;

public abstract class BinderMapperBase {
    public BinderMapperBase() {
    }

    /** The app's mapper, for android.databinding.DataBinderMapper. */
    public static BinderMapperBase create() {
        return new LayoutBinderMapper();
    }

    public abstract ViewDataBinding bindLayoutView(BindingComponent bindingComponent, View view, int layoutId);

    /**
     * The array form serves layouts with several root views, each passed in views.
     */
    public abstract ViewDataBinding bindLayoutViews(BindingComponent bindingComponent, View[] views, int layoutId);
}
