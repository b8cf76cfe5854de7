// Stand-in for android.arch.lifecycle, which no registry serves: what the support library calls.
package android.arch.lifecycle;

/** The stages that an owner such as an activity or a fragment goes through. */
public abstract class Lifecycle {
    public abstract State getCurrentState();

    public enum Event { ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY }

    public enum State {
        DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED;

        public boolean isAtLeast(State state) {
            return compareTo(state) >= 0;
        }
    }
}
