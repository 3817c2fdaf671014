package com.fenroza.roottools.ex;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects shell commands, one per line, to be sent together with {@link AsyncShell}.
 */
public class CommandBuilder {
    private final List<String> commands = new ArrayList<String>();

    public CommandBuilder add(String command) {
        commands.add(command);
        return this;
    }

    List<String> getCommands() {
        return commands;
    }
}
