package daemon.ios.forwarder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import daemon.ios.usbmuxd.Message;
import daemon.ios.usbmuxd.MessageReader;
import daemon.ios.usbmuxd.OrderedPacket;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

import stubs.AgentStandIn;

/**
 * A usbmuxd client on the forwarder's unix socket, through the agent stand-in to a usbmuxd that knows two devices.
 */
class RIDLocalThreadForwarderTest {

    private static final String UDID = "00008030-001A2B3C4D5E6F70";
    private static final String OTHER = "00008101-000A1B2C3D4E5F60";

    @Test
    void listDevicesAnswersOnlyTheForwardedDevice(@TempDir Path dir) throws Exception {
        // usbmuxd reports two devices, but the forwarder bound to UDID passes on only that device.
        List<NSDictionary> answers = session(dir, "ListDevices", plist("DeviceList", new NSArray(attached(UDID, 1), attached(OTHER, 2))));
        NSArray devices = (NSArray) answers.get(0).get("DeviceList");
        assertEquals(1, answers.size());
        assertEquals(1, devices.count());
        assertEquals(attached(UDID, 1), devices.objectAtIndex(0));

        // When the forwarded device is absent, the answer is an empty list, not an error.
        answers = session(dir, "ListDevices", plist("DeviceList", new NSArray(attached(OTHER, 2))));
        assertEquals(List.of(plist("DeviceList", new NSArray())), answers);
    }

    @Test
    void listenPassesOnOnlyTheForwardedDevicesNotifications(@TempDir Path dir) throws Exception {
        NSDictionary result = plist("MessageType", "Result");
        // Detached carries only a DeviceID, so id 1 passes and id 2 is dropped.
        List<NSDictionary> answers = session(dir, "Listen", result, attached(UDID, 1), attached(OTHER, 2), detached(2), detached(1));
        assertEquals(List.of(result, attached(UDID, 1), detached(1)), answers);
    }

    /** @return what the client reads after sending request, while usbmuxd answers it with answers */
    private static List<NSDictionary> session(Path dir, String request, NSDictionary... answers) throws Exception {
        File socketFile = dir.resolve("usbmuxd").toFile();
        RIDLocalThreadForwarder forwarder = new RIDLocalThreadForwarder(UDID);
        // usbmuxd is stood in on the fixed TCP port 27015, so sessions cannot overlap.
        try (ServerSocket usbmuxd = new ServerSocket(27015, 50, InetAddress.getLoopbackAddress());
                AgentStandIn agent = new AgentStandIn(0, new Properties())) {
            // This thread reads one request, writes every answer, then closes. That close ends the
            // client's read loop.
            new Thread(() -> answer(usbmuxd, answers)).start();
            forwarder.bind(AFUNIXSocketAddress.of(socketFile), new InetSocketAddress("localhost", agent.getPort()), null, false);
            try (AFUNIXSocket client = AFUNIXSocket.connectTo(AFUNIXSocketAddress.of(socketFile))) {
                // Tag 3 is used for the request and for every answer.
                client.getOutputStream().write(packet(plist("MessageType", request), 3));
                List<NSDictionary> read = new ArrayList<NSDictionary>();
                InputStream in = client.getInputStream();
                // The client reads until the forwarder's side reaches end of stream.
                for (Message m = MessageReader.readOneMessage(in); !m.isEOF(); m = MessageReader.readOneMessage(in)) {
                    read.add(m.getPlist());
                }
                return read;
            }
        } finally {
            // The forwarder is closed even when the session fails.
            forwarder.close();
        }
    }

    private static void answer(ServerSocket usbmuxd, NSDictionary... answers) {
        try (Socket client = usbmuxd.accept()) {
            // The request's content is read but not checked.
            MessageReader.readOneMessage(client.getInputStream());
            OutputStream out = client.getOutputStream();
            for (NSDictionary answer : answers) {
                out.write(packet(answer, 3));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] packet(NSDictionary plist, int tag) {
        // The header is put in front of the XML plist bytes.
        OrderedPacket packet = new OrderedPacket(plist.toXMLPropertyList().getBytes());
        packet.addHeader(tag);
        return packet.getData();
    }

    private static NSDictionary plist(String key, Object value) {
        NSDictionary plist = new NSDictionary();
        plist.put(key, value);
        return plist;
    }

    private static NSDictionary attached(String udid, int id) {
        NSDictionary properties = plist("SerialNumber", udid);
        properties.put("DeviceID", id);
        NSDictionary attached = plist("MessageType", "Attached");
        attached.put("DeviceID", id);
        attached.put("Properties", properties);
        return attached;
    }

    private static NSDictionary detached(int id) {
        NSDictionary detached = plist("MessageType", "Detached");
        detached.put("DeviceID", id);
        return detached;
    }
}
