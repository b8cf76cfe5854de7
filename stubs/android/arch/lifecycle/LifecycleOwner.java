// Stand-in for android.arch.lifecycle, which no registry serves: what the support library calls.
package android.arch.lifecycle;

public interface LifecycleOwner {
    Lifecycle getLifecycle();
}
