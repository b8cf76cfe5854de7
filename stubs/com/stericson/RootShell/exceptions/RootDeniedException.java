// Stand-in for the root shell library, which no registry serves: only the members that the app calls.
package com.stericson.RootShell.exceptions;

public class RootDeniedException extends Exception {
    public RootDeniedException(String message) {
        super(message);
    }
}
