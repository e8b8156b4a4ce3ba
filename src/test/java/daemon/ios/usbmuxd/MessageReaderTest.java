package daemon.ios.usbmuxd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dd.plist.NSDictionary;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import org.junit.jupiter.api.Test;

class MessageReaderTest {

    private static byte[] packet(int tag) {
        NSDictionary plist = new NSDictionary();
        plist.put("MessageType", "ListDevices");
        OrderedPacket packet = new OrderedPacket(plist.toXMLPropertyList().getBytes());
        packet.addHeader(tag);
        return packet.getData();
    }

    @Test
    void readsBackWhatAddHeaderWrote() throws Exception {
        byte[] data = packet(7);
        Message message = MessageReader.readOneMessage(new ByteArrayInputStream(data));
        assertEquals(MessageType.MESSAGE_PLIST, message.type);
        assertEquals(7, message.getMessageTag());
        assertEquals("ListDevices", message.getMessageType());
        // The raw message includes the header.
        assertArrayEquals(data, message.getRawMessage());

        OrderedPacket packet = new OrderedPacket(data);
        packet.addHeader(7);
        // Data that already has a header keeps it unchanged.
        assertArrayEquals(data, packet.getData(), "the header is added once");
        assertFalse(new OrderedPacket().containHeader());
    }

    @Test
    void theStreamEndingInAHeaderOrAPayload() throws Exception {
        byte[] data = packet(7);
        // A stream ending inside the header reads as EOF. One ending inside the payload throws
        // EOFException.
        assertTrue(MessageReader.readOneMessage(new ByteArrayInputStream(data, 0, 10)).isEOF());
        assertThrows(EOFException.class, () -> MessageReader.readOneMessage(new ByteArrayInputStream(data, 0, data.length - 1)));
    }
}
