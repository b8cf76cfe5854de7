// Stand-in for android.arch.lifecycle, which no registry serves: what the support library calls.
package android.arch.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Reports an activity's lifecycle to its LifecycleRegistry. */
public class ReportFragment implements Application.ActivityLifecycleCallbacks {
    /**
     * Registers a new callback on every call in this stub, unlike the library, which injects its
     * reporter only once per activity.
     */
    public static void injectIfNeededIn(Activity activity) {
        if (activity instanceof LifecycleOwner
                && ((LifecycleOwner) activity).getLifecycle() instanceof LifecycleRegistry) {
            activity.registerActivityLifecycleCallbacks(new ReportFragment());
        }
    }

    private static void report(Activity activity, Lifecycle.Event event) {
        ((LifecycleRegistry) ((LifecycleOwner) activity).getLifecycle()).handleLifecycleEvent(event);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    /** Registered from within onCreate, so the creation is reported once onCreate is done. */
    @Override
    public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
        report(activity, Lifecycle.Event.ON_CREATE);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        report(activity, Lifecycle.Event.ON_START);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        report(activity, Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        report(activity, Lifecycle.Event.ON_PAUSE);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        report(activity, Lifecycle.Event.ON_STOP);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        report(activity, Lifecycle.Event.ON_DESTROY);
    }
}
