package daemon.ios.usbmuxd;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;

import org.apache.log4j.Logger;

public class MessageReader {
	/**
	 * 16 bytes, the length of the default usbmuxd header.
	 */
	private static final int H_SIZE =OrderedPacket.HeaderType.USBMUXD.getHeader().length;// 4 * 4;
	private static final Logger log = Logger.getLogger(MessageReader.class);

	/**
	 * Returns an EOF message when the stream ends before a full header. A payload cut short throws
	 * EOFException instead.
	 */
	public static Message readOneMessage(InputStream input) throws IOException {
		byte[] header = readHeader(input);
		if (header != null) {
			ByteBuffer headerBuffer = ByteBuffer.wrap(header);
			headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
			int size = headerBuffer.getInt(); // 0
			int version = headerBuffer.getInt(); // 4
			int type = headerBuffer.getInt(); // 8
			int tag = headerBuffer.getInt(); // 12
			
			// Only version 1 with a positive size carries a payload. Size counts the header, so
			// size 20 gives a 4-byte payload. Any other header comes back without one.
			if (version == 1 && size > 0) {
				byte[] packetPayload = readPayload(input, size - H_SIZE);
				// If building the typed message throws ParseException, header and payload are
				// still kept in an untyped message.
				try {
					return new Message(MessageType.byCode(type), header, packetPayload, tag);
				} catch (ParseException pe) {
					return new Message(header, packetPayload);
				}
			} else
				return new Message(header, null);
		} else
			return new Message(null, null);
	}

	/**
	 * Reads the header of the next packet; returns null if the stream ends first.
	 * @param input - wraps a system-dependent native input stream of bytes
	 * @throws IOException
	 */
	private static byte[] readHeader(InputStream input) throws IOException {
		int headerBytesRead = 0, n;
		byte[] header = new byte[H_SIZE];
		/** Reads from the input stream until the header is complete or the stream ends */
		while ((n = input.read(header, headerBytesRead, header.length - headerBytesRead)) > 0) {
			headerBytesRead += n;
			if (headerBytesRead == H_SIZE) {
				break;
			}
		}
		if (headerBytesRead != H_SIZE) {
			return null;
		}

		return header;
	}

	/**
	 * Reads the payload of the next packet.
	 * @param input - wraps a system-dependent native input stream of bytes
	 * @param length - Determines the packet's length.
	 * @throws IOException
	 */
	private static byte[] readPayload(InputStream input, int length) throws IOException {
		byte[] payload = new byte[length];
		int i, payloadBytesRead = 0;
		/** Reads from the input stream until the payload is complete */
		while (payloadBytesRead < length) {
			i = input.read(payload, payloadBytesRead, length - payloadBytesRead);
			if (i < 0) {
				throw new EOFException("stream ended before payload was complete");
			}
			payloadBytesRead += i;
		}

		return payload;
	}
}
