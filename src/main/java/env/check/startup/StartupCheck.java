package env.check.startup;

import com.stericson.RootTools.RootTools;

/** The app does all its work through a root shell, so it can start only where root is available. */
public final class StartupCheck {
    /**
     * Root availability is the only test made here.
     */
    public static boolean passes() {
        return RootTools.isRootAvailable();
    }
}
