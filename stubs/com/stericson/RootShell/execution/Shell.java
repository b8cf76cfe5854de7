// Stand-in for the root shell library, which no registry serves: only the members that the app calls.
package com.stericson.RootShell.execution;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/** Runs commands through one of the machine's shell programs. */
public class Shell {
    private final String program;

    public Shell(String program) {
        this.program = program;
    }

    /**
     * Starts the command's lines and returns; a thread of the shell's own hands each output line to
     * the command, then marks it finished.
     */
    public Command add(Command command) throws IOException {
        // Starts a new process for each command; the library keeps one shell running.
        Process process = new ProcessBuilder(program).redirectErrorStream(true).start();
        new Thread(() -> {
            try {
                run(process, command);
            } finally {
                command.finish();
            }
        }).start();
        return command;
    }

    private static void run(Process process, Command command) {
        try {
            try (Writer input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
                for (String line : command.commands) {
                    input.write(line + "\n");
                }
            }
            try (BufferedReader output = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = output.readLine(); line != null; line = output.readLine()) {
                    command.commandOutput(command.id, line);
                }
            }
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            process.destroy();
        }
    }
}
