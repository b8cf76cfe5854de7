// Stand-in for the root shell library, which no registry serves: only the members that the app calls.
package com.stericson.RootShell.execution;

/** Lines for a shell to run; each line of their output is handed to commandOutput. */
public class Command {
    final int id;
    final String[] commands;
    private volatile boolean finished;

    /**
     * handlerEnabled is ignored here, unlike the library.
     */
    public Command(int id, boolean handlerEnabled, String... commands) {
        this.id = id;
        this.commands = commands;
    }

    public void commandOutput(int id, String line) {
    }

    public boolean isFinished() {
        return finished;
    }

    void finish() {
        finished = true;
    }
}
