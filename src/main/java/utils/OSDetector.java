/*
 * Tells whether the JVM's os.name property names a Mac.
 */
package utils;

public class OSDetector {

    public static boolean isOsx() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }
}
