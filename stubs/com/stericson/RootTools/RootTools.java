// Stand-in for the root shell library, which no registry serves: only the members that the app calls.
package com.stericson.RootTools;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Shell;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

public final class RootTools {
    /** True when an su program stands in a folder of the PATH. */
    public static boolean isRootAvailable() {
        // Unlike the library, which also checks fixed su folders, only PATH is searched.
        String path = System.getenv("PATH");
        for (String folder : (path == null ? "" : path).split(File.pathSeparator)) {
            if (new File(folder, "su").canExecute()) {
                return true;
            }
        }
        return false;
    }

    /** A shell that runs its commands through su when root is asked for, else through sh. */
    public static Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
        if (root && !isRootAvailable()) {
            throw new RootDeniedException("no su program on the PATH");
        }
        return new Shell(root ? "su" : "sh");
    }
}
