/*
 * Keeps the CLI's settings in a singleton built on first use: the properties file is read once
 * then, getters answer from memory, and each store or remove rewrites the whole file. The same
 * folder also holds the log file. runCommand is a static helper apart from the settings; it runs
 * an external command with a time limit and collects its output through a temporary file.
 */
package utils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The values the CLI stores, in one properties file in a folder under the user's home, beside its log.
 */
public class Configuration {

    private static Logger _log = Logger.getLogger(Configuration.class);
    private static final String FOLDER_NAME = ".seetest-remote-debugging";
    /**
     * Set once by getInstance, under its lock.
     */
    private static Configuration mInstance;

    /**
     * Resolved from user.home when the instance is built, so later changes to that property are
     * not seen.
     */
    private final File folder = new File(System.getProperty("user.home"), FOLDER_NAME);
    private final File propertiesFile = new File(folder, "cli.properties");
    private final Properties properties = new Properties();

    /**
     * The output of a command run by {@link Configuration#runCommand}.
     */
    public static class RunResult {
        public final String result;

        RunResult(String result) {
            this.result = result;
        }
    }

    /**
     * A missing file leaves the properties empty, so every getter returns null; an unreadable file
     * is logged and may leave them empty or partly loaded.
     */
    private Configuration() {
        if (propertiesFile.exists()) {
            try (Reader reader = new FileReader(propertiesFile)) {
                properties.load(reader);
            } catch (IOException e) {
                _log.warn("Failed to read " + propertiesFile, e);
            }
        }
    }

    /**
     * Synchronized so concurrent first calls build only one instance and read the file once.
     */
    public static synchronized Configuration getInstance() {
        if (mInstance == null) {
            mInstance = new Configuration();
        }
        return mInstance;
    }

    public String getLogPath() {
        return new File(folder, "seetest-remote-debugging.log").getPath();
    }

    /**
     * These getters return null for a key never stored; the port is kept and returned as text.
     */
    public String getUserName() {
        return properties.getProperty(AppPropConst.USER_NAME.toString());
    }

    public String getPassword() {
        return properties.getProperty(AppPropConst.USER_PASSWORD.toString());
    }

    public String getServerIp() {
        return properties.getProperty(AppPropConst.SERVER_IP.toString());
    }

    public String getServerPort() {
        return properties.getProperty(AppPropConst.SEEVER_PORT.toString());
    }

    public String getProjectName() {
        return properties.getProperty(AppPropConst.PROJECT_NAME.toString());
    }

    /**
     * Synchronized with remove so writes of the file never overlap; Properties is itself
     * synchronized, so the unsynchronized getters still see whole values.
     */
    public synchronized void store(String key, String value) {
        properties.setProperty(key, value);
        save();
    }

    public synchronized void remove(String key) {
        properties.remove(key);
        save();
    }

    private void save() {
        // The folder is created on save, as the constructor does not create it; if that fails, the
        // FileWriter below throws.
        folder.mkdirs();
        try (Writer writer = new FileWriter(propertiesFile)) {
            properties.store(writer, "seetest remote debugging cli");
        } catch (IOException e) {
            // Unchecked, so store and remove declare no exception but still throw when the file
            // can't be written.
            throw new UncheckedIOException("Failed to write " + propertiesFile, e);
        }
    }

    /**
     * Runs cmd in dir (the current folder when null) and returns its output, standard error included.
     * @throws IOException when it can not be started, or does not end within timeoutMs
     */
    public static RunResult runCommand(File dir, long timeoutMs, String... cmd) throws IOException {
        // Output goes to a file rather than a pipe, so a command that prints a lot can't stall on
        // a full pipe buffer during the wait.
        File output = File.createTempFile("run", ".out");
        try {
            Process process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                    .redirectOutput(output).start();
            // waitFor returns false on timeout; the process is then killed and its output thrown
            // away.
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                throw new IOException("Timed out after " + timeoutMs + " ms: " + String.join(" ", cmd));
            }
            // Decoded with the platform's default charset.
            return new RunResult(new String(Files.readAllBytes(output.toPath())));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted: " + String.join(" ", cmd), e);
        } finally {
            // Deleted whether the command finished, timed out or was interrupted.
            output.delete();
        }
    }
}
