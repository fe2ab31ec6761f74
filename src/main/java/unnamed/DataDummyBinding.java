/*
 * Binding with no variables or observed fields; all of its binding hooks do nothing.
 */
package unnamed;

import android.databinding.ViewDataBinding;
import android.view.View;

/** Binding of a layout that declares no variables. */
public class DataDummyBinding extends ViewDataBinding {
    public DataDummyBinding(BindingComponent bindingComponent, View root) {
        // Zero local field ids are registered with the base class.
        super(bindingComponent, root, 0);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    /**
     * Nothing is written to the views, which is why hasPendingBindings always answers false.
     */
    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
