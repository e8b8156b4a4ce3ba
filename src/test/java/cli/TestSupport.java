package cli;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs commands as Cli does, writes the cloud server stand-in's data, and asks the local ADB server.
 */
class TestSupport {

    /** @return what the command printed */
    static String run(String... args) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes sure everything printed lands in the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            // This bypasses Cli.main. The first argument picks the command, and the whole array,
            // command included, is passed on.
            Command.create(args[0]).performCommand(args);
        } finally {
            System.setOut(original);
        }
        return out.toString();
    }

    /** alice's android, ios and offline devices, and bob's device, all of the agent at agentPort. */
    static Path writeCloudData(Path file, int agentPort, String androidDeviceUser) throws IOException {
        // agentPort is used for both the external and the internal agent port.
        String device = "{\"udid\": \"%s\", \"deviceType\": \"%s\", \"agentHost\": \"localhost\", \"agentPort\": \"%d\","
                + " \"agentInternalHost\": \"localhost\", \"agentInternalPort\": \"%d\", \"secured\": false,"
                + " \"currentUser\": \"%s\", \"status\": \"%s\"}";
        // Only alice-android's current user varies. Passing "bob" releases that device from alice.
        String devices = String.join(",", String.format(device, "alice-android", "android", agentPort, agentPort, androidDeviceUser, "online"),
                String.format(device, "alice-ios", "ios", agentPort, agentPort, "alice", "online"),
                String.format(device, "offline-device", "android", agentPort, agentPort, "alice", "offline"),
                String.format(device, "bobs-device", "android", agentPort, agentPort, "bob", "online"));
        return Files.writeString(file, "{\"users\": {"
                + "\"alice\": {\"password\": \"alice-password\", \"projects\": [\"Default\", \"Mobile\"]},"
                + "\"bob\": {\"password\": \"bob-password\", \"projects\": [\"Default\", \"Web\"]}},"
                + "\"devices\": [" + devices + "]}");
    }

    /** Sends one request to the ADB server on 5037 and @return all it answers until it closes. */
    static String adb(String request) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 5037)) {
            send(socket.getOutputStream(), request);
            // readAllBytes returns only when the server closes the connection, so this suits only
            // one-shot requests.
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    static void send(OutputStream out, String request) throws IOException {
        // ADB framing puts four hex digits of length before the request. For example,
        // "host:devices" (12 characters) becomes "000chost:devices". The length counts characters,
        // which equals bytes only for ASCII.
        out.write((String.format("%04x", request.length()) + request).getBytes(StandardCharsets.US_ASCII));
    }

    static String read(InputStream in, int length) throws IOException {
        // readNBytes returns fewer bytes if the stream ends first.
        return new String(in.readNBytes(length), StandardCharsets.US_ASCII);
    }
}
