package daemon.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.experitest.cloudagent.api.AgentManagementClientFactory;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Iterator;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.AgentStandIn;
import utils.Utils;

class ADB32ProtocolParserTest {

    private static AgentStandIn agent;
    private static ADB32ProtocolParser parser;
    /**
     * JUnit creates a new instance per test, so each test starts with no devices. The agent and
     * parser are shared.
     */
    private final ADBState state = new ADBState();

    @BeforeAll
    static void start() throws IOException {
        Properties properties = new Properties();
        properties.setProperty("ro.product.name", "sdk_phone");
        properties.setProperty("ro.product.model", "Pixel 7");
        properties.setProperty("ro.product.device", "panther");
        agent = new AgentStandIn(0, properties);
        parser = new ADB32ProtocolParser(Utils.getAdbPath());
    }

    @AfterAll
    static void stop() throws IOException {
        agent.close();
    }

    @Test
    void devicesAreListedWithAndWithoutQualifiers() {
        add("D1");
        assertEquals(okay("D1\tdevice\n"), answer("host:devices"));
        // Spaces in the model become underscores: "Pixel 7" turns into "Pixel_7".
        assertEquals(okay("D1       device product:sdk_phone model:Pixel_7 device:panther\n"), answer("host:devices-l"));
        // The payload is itself four hex digits, so the whole answer is OKAY, 0004, then 0020.
        assertEquals(okay("0020"), answer("host:version"));
    }

    @Test
    void transportGoesOnlyToAKnownOnlineDevice() {
        ARDevice device = add("D1");
        // The model qualifier resolves to serial D1, and the request is rewritten with that
        // serial: "host:transport:D1" is 17 characters, 0x11.
        Iterator<TFMessage> messages = execute("host:transport:model:Pixel_7");
        TFMessage message = messages.next();
        assertEquals("D1", message.getSerial());
        assertEquals("0011host:transport:D1", new String(message.getBytes()));
        assertFalse(message.isClose() || messages.hasNext());

        // "device 'nosuch' not found" is 25 characters, 0x19.
        assertEquals("FAIL0019device 'nosuch' not found", answer("host:transport:nosuch"));
        device.setOffline();
        // An offline device is answered as unauthorized. Only the start of that long message is
        // checked.
        assertTrue(answer("host:transport:D1").startsWith("FAIL00a2device unauthorized."));
    }

    @Test
    void forwardsAreAddedListedAndKilled() throws IOException {
        add("D1");
        String first = "tcp:" + freePort();
        String second = "tcp:" + freePort();
        assertEquals("OKAYOKAY", answer("host-serial:D1:forward:" + first + ";tcp:7000"));
        // norebind refuses a local port that is already forwarded. "cannot rebind existing socket"
        // is 29 characters, 0x1d.
        assertEquals("FAIL001dcannot rebind existing socket", answer("host-serial:D1:forward:norebind:" + first + ";tcp:7001"));
        // Without a serial, the forward goes to the only device.
        assertEquals("OKAYOKAY", answer("host:forward:norebind:" + second + ";tcp:7001"));
        assertEquals(okay("D1 " + first + " tcp:7000\nD1 " + second + " tcp:7001\n"), answer("host:list-forward"));

        assertEquals("OKAYOKAY", answer("host:killforward:" + second));
        assertEquals("OKAYOKAY", answer("host-serial:D1:killforward:" + first));
        // "listener not found" is 18 characters, 0x12.
        assertEquals("FAIL0012listener not found", answer("host:killforward:" + first));
        assertEquals(okay(""), answer("host-serial:D1:list-forward"));

        assertEquals("OKAYOKAY", answer("host:forward:" + first + ";tcp:7000"));
        assertEquals("OKAYOKAY", answer("host:killforward-all"));
        assertEquals(okay(""), answer("host:list-forward"));

        // A forwarder closed after run reports itself unusable.
        SimpleForwarder closed = new SimpleForwarder("D1:tcp", freePort(), "localhost", agent.getPort(), 7000, null, false);
        closed.run();
        closed.close();
        assertFalse(closed.usable());
    }

    @Test
    void stateAndSerialDependOnTheNumberOfDevices() {
        // With no device, or more than one device and no serial, both state and serial are
        // "unknown".
        assertEquals("OKAY0007unknown", answer("host:get-state"));
        assertEquals("OKAY0007unknown", answer("host:get-serialno"));
        add("D1");
        assertEquals("OKAY0006device", answer("host:get-state"));
        assertEquals(okay("D1"), answer("host:get-serialno"));
        add("D2");
        assertEquals("OKAY0007unknown", answer("host:get-state"));
        assertEquals("OKAY0007unknown", answer("host:get-serialno"));
        assertEquals("OKAY0006device", answer("host-serial:D2:get-state"));
        assertEquals(okay("D2"), answer("host-serial:D2:get-serialno"));
    }

    @Test
    void waitForDeviceEndsWhenTheDeviceComesOnline() {
        ARDevice device = add("D1");
        device.setOffline();
        // The first OKAY comes at once. The second comes only when the device is online, and it
        // carries the close flag.
        Iterator<TFMessage> messages = execute("host-serial:D1:wait-for-any-device");
        assertEquals("OKAY", new String(messages.next().getBytes()));
        assertTrue(messages.hasNext());
        // next() blocks until the device is online, so setOnline runs on another thread.
        new Thread(device::setOnline).start();
        TFMessage last = messages.next();
        assertEquals("OKAY", new String(last.getBytes()));
        assertTrue(last.isClose());
        assertFalse(messages.hasNext());
    }

    @Test
    void anUnknownRequestFails() {
        // An unknown request fails with an empty message.
        assertEquals("FAIL0000", answer("host:frobnicate"));
    }

    private ARDevice add(String serial) {
        ARDevice device = new ARDevice(serial, ARDevice.RemotePurpose.DEBUG, AgentManagementClientFactory.create("localhost", agent.getPort(), 10000, false),
                state, "localhost", agent.getPort(), null, false);
        state.addDevice(device);
        return device;
    }

    private Iterator<TFMessage> execute(String request) {
        // Same framing as TestSupport.send: four hex digits of length, then the request.
        String raw = String.format("%04x", request.length()) + request;
        return parser.parse(raw).execute(raw, state);
    }

    private String answer(String request) {
        StringBuilder answer = new StringBuilder();
        execute(request).forEachRemaining(message -> answer.append(new String(message.getBytes())));
        return answer.toString();
    }

    private static String okay(String payload) {
        // For example, okay("D1") gives "OKAY0002D1".
        return String.format("OKAY%04x%s", payload.length(), payload);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
