// Stand-in for android.arch.lifecycle, which no registry serves: what the support library calls.
package android.arch.lifecycle;

/** Keeps the current state of one owner, moved on by the events that the owner reports. */
public class LifecycleRegistry extends Lifecycle {
    private State state = State.INITIALIZED;

    /**
     * Ignores the owner; unlike the library, has no observers.
     */
    public LifecycleRegistry(LifecycleOwner owner) {
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    public void markState(State state) {
        this.state = state;
    }

    public void handleLifecycleEvent(Event event) {
        switch (event) {
            case ON_CREATE:
            case ON_STOP:
                state = State.CREATED;
                break;
            case ON_START:
            case ON_PAUSE:
                state = State.STARTED;
                break;
            case ON_RESUME:
                state = State.RESUMED;
                break;
            default:
                state = State.DESTROYED;
        }
    }
}
