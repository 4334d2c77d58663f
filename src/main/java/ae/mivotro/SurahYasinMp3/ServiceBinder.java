/*
 * Gives a client bound in the same process a typed handle on the service object itself; a client
 * casts the binder and calls serviceRef.get(), as AudioCacheTest does.
 */
package ae.mivotro.SurahYasinMp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service weakly, so serviceRef may
 * yield null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
