/*
 * Runs shell commands in a child su or sh process on a new thread, collects every line it prints,
 * and hands the exit code and lines to a listener through a Handler on the main looper. execute
 * writes each command to the shell's stdin and then exit, reads stdout and stderr as one stream
 * until it ends, and only then waits for the exit code. gotRoot uses the same path to run id and
 * turns a zero exit without a uid=0( line into NOT_ROOT.
 */
package com.fenroza.roottools.ex;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs shell commands through su (root) or sh on a background thread and reports
 * the exit code and output lines (stdout and stderr) on the main thread.
 */
public final class AsyncShell {

    private AsyncShell() {
    }

    /** Asks su who it is: reports 0 when it answers as root, non-zero otherwise. */
    public static void gotRoot(final ErrorCode.OutputListener listener) {
        // Runs id under su. The wrapping listener rewrites the code before passing it on, so the
        // caller's listener is still called on the main thread.
        send(true, "id", new ErrorCode.OutputListener() {
            @Override
            public void onResult(int errorCode, List<String> output) {
                // Example: exit 0 with the output uid=2000(shell) becomes NOT_ROOT, while any
                // non-zero exit code passes through unchanged.
                if (errorCode == 0 && !answeredAsRoot(output)) {
                    errorCode = ErrorCode.NOT_ROOT;
                }
                listener.onResult(errorCode, output);
            }
        });
    }

    public static void send(boolean root, String command, ErrorCode.OutputListener listener) {
        send(root, new CommandBuilder().add(command), listener);
    }

    public static void send(final boolean root, final CommandBuilder commands, final ErrorCode.OutputListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> output = new ArrayList<String>();
                // Blocks this worker thread until the shell exits. output is filled here and read
                // by the listener only after the post below.
                final int errorCode = execute(root ? "su" : "sh", commands.getCommands(), output);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(errorCode, output);
                    }
                });
            }
        }).start();
    }

    private static int execute(String shell, List<String> commands, List<String> output) {
        try {
            Process process = new ProcessBuilder(shell).redirectErrorStream(true).start();
            Writer stdin = new OutputStreamWriter(process.getOutputStream());
            try {
                for (String command : commands) {
                    stdin.write(command + "\n");
                }
                // The exit line and the close end the shell's input, so the read loop below
                // reaches end of stream once the shell quits.
                stdin.write("exit\n");
                stdin.close();
            } catch (IOException e) {
                // the shell quit before reading its commands (e.g. root refused): its exit code tells
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                output.add(line);
            }
            return process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.SHELL_FAILED;
        }
    }

    private static boolean answeredAsRoot(List<String> output) {
        for (String line : output) {
            if (line.contains("uid=0(")) {
                return true;
            }
        }
        return false;
    }
}
