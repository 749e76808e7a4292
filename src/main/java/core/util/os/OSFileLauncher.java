/*
 * Converts file paths into file: URL strings.
 */
package core.util.os;

import java.io.File;

/**
 * Helpers for files that the OS hands to the application.
 */
public class OSFileLauncher {
    /**
     * @param path file path, absolute or relative to the working folder.
     * @return the path as a file: URL string, for example file:/tmp/a%20b.txt
     */
    public static String filePathToUrlString(String path) {
        // Relative paths resolve against the working folder first, and characters such as spaces
        // are escaped, so "a b" becomes "a%20b".
        return new File(path).toURI().toString();
    }
}
