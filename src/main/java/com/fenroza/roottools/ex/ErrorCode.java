package com.fenroza.roottools.ex;

import java.util.List;

public final class ErrorCode {
    /** The shell could not be started or read. */
    public static final int SHELL_FAILED = -1;
    /** su answered, but not as root. */
    public static final int NOT_ROOT = -2;

    private ErrorCode() {
    }

    public interface OutputListener {
        /** Called on the main thread with the shell's exit code (or one of the codes above) and its output lines. */
        void onResult(int errorCode, List<String> output);
    }
}
