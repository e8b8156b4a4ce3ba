package cli;

import static cli.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.AgentStandIn;
import stubs.CloudServerStandIn;
import utils.OSDetector;

class CloudServerCommandsTest {

    private static AgentStandIn agent;
    private static HttpServer cloud;
    private static String port;

    @BeforeAll
    static void start(@TempDir Path dir) throws IOException {
        // Port 0 lets the system choose a free port. The cloud data is pointed at that port.
        agent = new AgentStandIn(0, new Properties());
        // The cloud data makes alice the current user of alice-android.
        cloud = CloudServerStandIn.start(0, TestSupport.writeCloudData(dir.resolve("cloud.json"), agent.getPort(), "alice"));
        port = String.valueOf(cloud.getAddress().getPort());
    }

    @AfterAll
    static void stop() throws IOException {
        cloud.stop(0);
        agent.close();
    }

    @Test
    void projectsListsTheUsersProjects() throws Exception {
        assertEquals(List.of("Default", "Mobile"),
                run("projects", "-ip", "localhost", "-port", port, "-username", "alice", "-password", "alice-password").lines().toList());
        IOException refused = assertThrows(IOException.class,
                () -> run("projects", "-ip", "localhost", "-port", port, "-username", "alice", "-password", "wrong"));
        assertTrue(refused.getMessage().contains("401"), refused.getMessage());

        // With stored credentials and server, projects needs no arguments and reports bob's
        // projects. clean runs in finally so the stored values do not reach other tests.
        run("credentials", "-username", "bob", "-password", "bob-password");
        run("store", "-ip", "localhost", "-port", port);
        try {
            assertEquals(List.of("Default", "Web"), run("projects").lines().toList());
        } finally {
            run("clean");
        }
    }

    @Test
    void connectRefusesADeviceTheUserCanNotUse() {
        assertConnectRefused("Failed to find device with udid: nosuch", "nosuch");
        assertConnectRefused("Device bobs-device is not reserve for the user: alice", "bobs-device");
        assertConnectRefused("Device offline-device is not online", "offline-device");
        assertConnectRefused("(403): Forbidden: Web is not a project of the user", "alice-android", "-project", "Web");
        // Every cloud check passes here, but no daemon listens, so the connection to it is
        // refused.
        assertConnectRefused("Connection refused", "alice-android"); // no daemon runs
    }

    @Test
    void connectRefusesAnIosDeviceOffMac() {
        // Skipped on macOS, where iOS devices are allowed.
        assumeTrue(!OSDetector.isOsx());
        assertConnectRefused("iOS remote debugging is only supported on Mac machine", "alice-ios");
    }

    /**
     * The base arguments always carry alice's valid credentials, and more is appended after them.
     */
    private static void assertConnectRefused(String message, String udid, String... more) {
        String[] args = Stream.concat(Stream.of("connect", "-udid", udid, "-ip", "localhost", "-port", port,
                "-username", "alice", "-password", "alice-password"), Stream.of(more)).toArray(String[]::new);
        Exception e = assertThrows(Exception.class, () -> run(args));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }
}
