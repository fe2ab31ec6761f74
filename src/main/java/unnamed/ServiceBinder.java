/*
 * A weak reference, so a bound client's binder doesn't keep the service object alive; get()
 * returns null once it is gone.
 */
package unnamed;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a service hands to the screens that bind it; the reference is empty once the service is gone. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
