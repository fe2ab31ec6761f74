/*
 * Marker interface extending DataBindingComponent; it adds no methods of its own.
 */
package unnamed;

import android.databinding.DataBindingComponent;

public interface BindingComponent extends DataBindingComponent {
}
