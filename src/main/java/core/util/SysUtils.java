/*
 * Maps the os.name system property to a small integer code for the operating system.
 */
package core.util;

/**
 * System utilities.
 */
public class SysUtils {
    /**
     * The operating system this application runs on, from the os.name property.
     *
     * @return 1 Windows, 2 Linux, 4 Mac OS, 0 any other.
     */
    public static int currentOS() {
        // A missing property gives an empty string and so code 0; lowercasing lets "Mac OS X"
        // match "mac" and return 4.
        String osName = System.getProperty("os.name", "").toLowerCase();
        if (osName.startsWith("windows"))
            return 1;
        if (osName.startsWith("linux"))
            return 2;
        if (osName.startsWith("mac"))
            return 4;
        return 0;
    }
}
