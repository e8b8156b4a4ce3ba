package cli;

import static cli.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import forwarder.BaseForwarder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidParameterException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import utils.Configuration;
import utils.Utils;

class CommandsTest {

    private final Configuration configuration = Configuration.getInstance();

    /**
     * Configuration is a shared singleton whose values persist, so every test ends by clearing
     * them.
     */
    @AfterEach
    void clean() throws Exception {
        run("clean");
    }

    @Test
    void versionPrintsNameAndVersion() throws Exception {
        assertEquals("seetest-remote-debugging-cli " + Cli.VERSION, run("version").trim());
    }

    @Test
    void helpAndNoArgumentPrintEveryCommandsHelp() throws Exception {
        String help = run("help");
        for (Command.COMMANDS command : Command.COMMANDS.values()) {
            // NOT_SUPPORTED is the only command without usage text.
            assertTrue(command == Command.COMMANDS.NOT_SUPPORTED || help.contains("usage: " + command), command.toString());
        }
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // Running with no arguments must print exactly what help prints. Cli.main writes to
            // System.out, so System.out is swapped to capture it.
            Cli.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        assertEquals(help, out.toString());
    }

    @Test
    void logPrintsThePathTheCliLogsTo() throws Exception {
        // The logger is set up first so the log command's own message reaches the file checked
        // below.
        Utils.initLogger(configuration.getLogPath(), false);
        String path = run("log").trim();
        assertEquals(configuration.getLogPath(), path);
        assertTrue(Files.readString(Path.of(path)).contains("Finished printing the log file's path"));
    }

    @Test
    void credentialsAreStoredFromArgumentsOrAskedOnTheConsole() throws Exception {
        run("credentials", "-username", "alice", "-password", "alice-password");
        assertEquals("alice", configuration.getUserName());
        assertEquals("alice-password", configuration.getPassword());

        InputStream original = System.in;
        // The console answers are read line by line: the username, then the password.
        System.setIn(new ByteArrayInputStream("bob\nbob-password\n".getBytes()));
        try {
            run("credentials");
        } finally {
            System.setIn(original);
        }
        assertEquals("bob", configuration.getUserName());
        assertEquals("bob-password", configuration.getPassword());
    }

    @Test
    void storeKeepsWhatIsGivenAndRefusesNothingOrABadPort() throws Exception {
        run("store", "-ip", "cloud.example", "-port", "8080", "-project", "Mobile");
        assertEquals("cloud.example", configuration.getServerIp());
        assertEquals("8080", configuration.getServerPort());
        assertEquals("Mobile", configuration.getProjectName());

        // store with no value at all is refused.
        assertThrows(InvalidParameterException.class, () -> run("store"));
        // 70000 is above the highest port, 65535. The refused store must leave the earlier port in
        // place.
        assertThrows(IllegalArgumentException.class, () -> run("store", "-port", "70000"));
        assertEquals("8080", configuration.getServerPort());
    }

    @Test
    void cleanRemovesEveryStoredValue() throws Exception {
        run("credentials", "-username", "alice", "-password", "alice-password");
        run("store", "-ip", "cloud.example", "-port", "8080", "-project", "Mobile");
        run("clean");
        assertNull(configuration.getUserName());
        assertNull(configuration.getPassword());
        assertNull(configuration.getServerIp());
        assertNull(configuration.getServerPort());
        assertNull(configuration.getProjectName());
    }

    @Test
    void anUnknownCommandIsInvalid() {
        Exception e = assertThrows(InvalidParameterException.class, () -> run("frobnicate"));
        assertTrue(e.getMessage().contains("invalid command"));
    }

    @Test
    void repairPutsTheUsbmuxdSocketBack() throws Exception {
        File usbmuxd = new File(BaseForwarder.USBMUXD_LOC);
        File leftOver = new File("/var/run/usbmuxd_experi");
        // Runs only where /var/run is writable and neither file exists, so a real usbmuxd socket
        // is never touched.
        assumeTrue(leftOver.getParentFile().canWrite() && !usbmuxd.exists() && !leftOver.exists());
        try {
            // With no leftover file, repair has nothing to put back and throws.
            assertThrows(RuntimeException.class, () -> run("repair"));
            assertTrue(leftOver.createNewFile());
            run("repair");
            assertTrue(usbmuxd.exists());
            assertFalse(leftOver.exists());
        } finally {
            // Both files are removed so the machine is left as it was found.
            usbmuxd.delete();
            leftOver.delete();
        }
    }
}
