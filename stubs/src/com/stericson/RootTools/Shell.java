/* Stand-in replacement for the RootTools library (com.stericson.RootTools), written for this project: only the members the app calls. */
package com.stericson.RootTools;

import java.io.IOException;

public class Shell {
    private final boolean root;

    Shell(boolean root) {
        this.root = root;
    }

    /** Starts the command's lines in a new su (or sh) process; wait for it with {@link CommandCapture#waitForFinish()}. */
    public CommandCapture add(CommandCapture command) throws IOException {
        command.start(root ? "su" : "sh");
        return command;
    }
}
