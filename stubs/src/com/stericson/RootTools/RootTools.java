/* Stand-in replacement for the RootTools library (com.stericson.RootTools), written for this project: only the members the app calls. */
package com.stericson.RootTools;

public class RootTools {

    /** A shell that runs the commands added to it through su (root) or sh. */
    public static Shell getShell(boolean root) {
        return new Shell(root);
    }
}
