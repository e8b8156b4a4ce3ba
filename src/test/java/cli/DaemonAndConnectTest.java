package cli;

import static cli.TestSupport.adb;
import static cli.TestSupport.read;
import static cli.TestSupport.run;
import static cli.TestSupport.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import daemon.Daemon;
import forwarder.BaseForwarder;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.AgentStandIn;
import stubs.CloudServerStandIn;

class DaemonAndConnectTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test
    void statusSaysWhetherTheDaemonRuns() throws Exception {
        // With no daemon listening, status throws.
        assertThrows(DaemonIsNotRunningException.class, () -> run("status"));
        // Daemon binds the fixed port 29185, so these tests cannot overlap. Closing the daemon
        // frees the port.
        try (Daemon daemon = startDaemon()) {
            assertTrue(run("status").contains("daemon is running"));
        }
    }

    @Test
    void theDaemonDropsAStartWhoseAgentCanNotBeReached() throws Exception {
        // The port was just released, so nothing should be listening on it.
        int deadPort = freePort();
        try (Daemon daemon = startDaemon()) {
            // The agent address points at the dead port. The test passes once the forwarder stops
            // on its own.
            BaseForwarder forwarder = new BaseForwarder("mux", new InetSocketAddress(BaseForwarder.ADB_SERVER_PORT),
                    new InetSocketAddress("localhost", deadPort), "alice-android", deadPort, null, false, "android");
            forwarder.run();
            waitFor(() -> !forwarder.isAlive());
            forwarder.close();
        }
    }

    @Test
    void connectForwardsAnAndroidDeviceUntilItIsReleased(@TempDir Path dir) throws Exception {
        Properties device = new Properties();
        device.setProperty("ro.product.model", "Pixel 7");
        Path data = dir.resolve("cloud.json");
        try (AgentStandIn agent = new AgentStandIn(0, device); Daemon daemon = startDaemon();
                ServerSocket deviceSide = new ServerSocket(0, 50, LOOPBACK)) {
            HttpServer cloud = CloudServerStandIn.start(0, TestSupport.writeCloudData(data, agent.getPort(), "alice"));
            // connect blocks until the device is released, so it runs off the test thread.
            CompletableFuture<String> connect = CompletableFuture.supplyAsync(() -> call(() -> run("connect", "-udid", "alice-android",
                    "-ip", "localhost", "-port", String.valueOf(cloud.getAddress().getPort()), "-username", "alice", "-password", "alice-password")));
            waitFor(() -> adb("host:devices-l").contains("alice-android       device product: model:Pixel_7 device:"));

            try (Socket transport = new Socket(LOOPBACK, BaseForwarder.ADB_SERVER_PORT)) {
                send(transport.getOutputStream(), "host:transport:alice-android");
                assertEquals("OKAY", read(transport.getInputStream(), 4));
                send(transport.getOutputStream(), "shell:echo hi");
                // The shell answers OKAY followed by the output, then closes the connection.
                assertEquals("OKAYhi\n", new String(transport.getInputStream().readAllBytes()));
            }

            int local = freePort();
            String rule = "alice-android tcp:" + local + " tcp:" + deviceSide.getLocalPort();
            // A forward answers two OKAYs, one for the host request and one for the forward
            // itself.
            assertEquals("OKAYOKAY", adb("host-serial:alice-android:forward:tcp:" + local + ";tcp:" + deviceSide.getLocalPort()));
            assertTrue(adb("host:list-forward").contains(rule));
            waitFor(() -> reaches(local, deviceSide));
            assertEquals("OKAYOKAY", adb("host-serial:alice-android:killforward:tcp:" + local));
            // An empty forward list is OKAY followed by the zero length 0000.
            assertEquals("OKAY0000", adb("host:list-forward"));
            waitFor(() -> refuses(local));

            // Making bob the device's user releases it from alice, which ends connect.
            TestSupport.writeCloudData(data, agent.getPort(), "bob");
            assertTrue(connect.get(40, TimeUnit.SECONDS).contains("Established Remote Debugging Connection with Device alice-android"));
            // After the release, adb lists no devices.
            waitFor(() -> adb("host:devices").equals("OKAY0000"));
            cloud.stop(0);
        }
    }

    private static boolean reaches(int localPort, ServerSocket deviceSide) throws IOException {
        try (Socket client = new Socket(LOOPBACK, localPort)) {
            client.getOutputStream().write("ping".getBytes());
            // Without a timeout, a forward that never reaches the device side would hang here.
            // SocketTimeoutException is not a ConnectException, so it fails the test.
            deviceSide.setSoTimeout(5000);
            try (Socket accepted = deviceSide.accept()) {
                return "ping".equals(read(accepted.getInputStream(), 4));
            }
        }
    }

    // A closed Netty server channel stops listening only when its boss thread next wakes or is released.
    private static boolean refuses(int localPort) throws IOException {
        try (Socket client = new Socket(LOOPBACK, localPort)) {
            return false;
        } catch (ConnectException refused) {
            return true;
        } catch (SocketException resetWhileClosing) {
            return false;
        }
    }

    private static Daemon startDaemon() throws IOException {
        Daemon daemon = new Daemon();
        // serve blocks until close(), so it runs on its own thread.
        new Thread(daemon::serve).start();
        return daemon;
    }

    /**
     * The port is free when this returns, but it is not reserved.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static <T> T call(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is polled every 100 ms for up to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!holds(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    private static boolean holds(Callable<Boolean> condition) throws Exception {
        try {
            return condition.call();
        } catch (ConnectException notYetListening) {
            return false;
        }
    }
}
