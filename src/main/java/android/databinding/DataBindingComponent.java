package android.databinding;

/**
 * The component interface the data-binding runtime types its binding adapters with; this app
 * declares no binding adapters, so it is empty.
 */
public interface DataBindingComponent {
}
