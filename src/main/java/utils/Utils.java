/*
 * Static helpers for CLI start-up and sign-in: they configure log4j's root logger, point JSSE at a
 * trust store, locate adb, and read credentials from the terminal, falling back to standard input
 * when the JVM has no console, as under a pipe or an IDE.
 */
package utils;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class Utils {

    /**
     * Gives an ISO8601 time, the level padded to five characters, the thread in brackets, the last
     * part of the logger name and the message.
     */
    private static final String LOG_PATTERN = "%d{ISO8601} %-5p [%t] %c{1} - %m%n";

    /**
     * Created on the first fallback read and kept, so input buffered past one line is not lost
     * between calls.
     */
    private static BufferedReader standardInput;

    /**
     * Logs to the file at logPath, and to the console too when verbose.
     */
    public static void initLogger(String logPath, boolean verbose) {
        Logger root = Logger.getRootLogger();
        // Dropping earlier appenders keeps a second call from logging every line twice.
        root.removeAllAppenders();
        root.setLevel(Level.INFO);
        PatternLayout layout = new PatternLayout(LOG_PATTERN);
        try {
            // getAbsoluteFile comes first, so a bare file name such as "x.log" still has a parent
            // folder to create instead of null.
            new File(logPath).getAbsoluteFile().getParentFile().mkdirs();
            root.addAppender(new FileAppender(layout, logPath, true));
        } catch (IOException e) {
            // Only file logging is lost; the program goes on, logging to the console if verbose.
            System.err.println("Could not open the log file " + logPath + ": " + e.getMessage());
        }
        if (verbose) {
            root.addAppender(new ConsoleAppender(layout));
        }
    }

    public static void loadTrustStore(String path) {
        // Only sets the system property, which is read when the default SSL context is first
        // created, so this must run before the first https connection.
        System.setProperty("javax.net.ssl.trustStore", path);
    }

    /**
     * @return $ANDROID_HOME/platform-tools/adb when ANDROID_HOME is set, else adb from the PATH
     */
    public static String getAdbPath() {
        String androidHome = System.getenv("ANDROID_HOME");
        if (androidHome == null || androidHome.isEmpty()) {
            // Example: ANDROID_HOME=/opt/sdk gives /opt/sdk/platform-tools/adb; unset or empty
            // leaves "adb" to be found on the PATH.
            return "adb";
        }
        return new File(androidHome, "platform-tools/adb").getPath();
    }

    public static String readUserNameFromConsole() {
        Console console = System.console();
        // Returns null at end of input either way.
        return console != null ? console.readLine() : readStandardInputLine();
    }

    public static char[] readPasswordFromConsole() {
        Console console = System.console();
        char[] password;
        if (console != null) {
            password = console.readPassword();
        } else {
            String line = readStandardInputLine();
            password = line == null ? null : line.toCharArray();
        }
        // End of input gives an empty array, never null.
        return password == null ? new char[0] : password;
    }

    /**
     * Synchronized so concurrent callers neither create two readers nor get their lines mixed.
     */
    private static synchronized String readStandardInputLine() {
        if (standardInput == null) {
            standardInput = new BufferedReader(new InputStreamReader(System.in));
        }
        try {
            return standardInput.readLine();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
