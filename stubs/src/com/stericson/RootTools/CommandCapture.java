/* Stand-in replacement for the RootTools library (com.stericson.RootTools), written for this project: only the members the app calls. */
package com.stericson.RootTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/** Commands run in one shell process, one per line, then `exit`; captures the exit code. */
public class CommandCapture {
    private final String[] commands;
    private Process process;
    private int exitCode = -1;

    public CommandCapture(int id, String... commands) {
        this.commands = commands;
    }

    void start(String shell) throws IOException {
        process = new ProcessBuilder(shell).redirectErrorStream(true).start();
        Writer stdin = new OutputStreamWriter(process.getOutputStream());
        try {
            for (String command : commands) {
                stdin.write(command + "\n");
            }
            stdin.write("exit\n");
            stdin.close();
        } catch (IOException e) {
            // the shell quit before reading its commands (e.g. root refused): its exit code tells
        }
    }

    /** Blocks until the shell has finished. */
    public void waitForFinish() throws IOException, InterruptedException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        while (reader.readLine() != null) {
            // the output is read so the shell never blocks on it
        }
        exitCode = process.waitFor();
    }

    public int exitCode() {
        return exitCode;
    }
}
