/*
 * Holds one usbmuxd packet as its raw header and payload bytes, plus the decoded type and tag, and
 * works out the joined bytes and the parsed plist only when first asked. MessageReader builds it
 * in three ways: both arrays null at end of stream (isEOF), header only when the header is not
 * version 1 with a positive size, and a typed message with a tag otherwise. getMessageType reads
 * the "MessageType" key from the plist that getPlist parses and caches.
 */
package daemon.ios.usbmuxd;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.text.ParseException;

import org.apache.log4j.Logger;

public class Message {
	private static final Logger log = Logger.getLogger(Message.class);

	public final MessageType type;
	private final byte[] rawHeader;
	private final byte[] rawPayload;
	private byte[] rawMessage = null;
	private NSDictionary plist;
	private final int messageTag;

	/**
	 * Untyped form: the type stays null and the tag is -1, so getMessageType and getPlist throw
	 * IllegalStateException on it.
	 */
	Message(byte[] rawHeader, byte[] rawPayload) {
		this.type = null;
		this.rawHeader = rawHeader;
		this.rawPayload = rawPayload;
		this.messageTag = -1;
	}

	Message(MessageType type, byte[] rawHeader, byte[] rawPayload, int messageTag)
			throws ParseException {
		this.type = type;
		this.rawHeader = rawHeader;
		this.rawPayload = rawPayload;
		this.messageTag = messageTag;
	}

	public String getMessageType() {
		if (type == null)
			throw new IllegalStateException("type is null");

		switch (type) {
		case MESSAGE_PLIST:
			if (getPlist() == null)
				throw new IllegalStateException("plist is null");
			if (!getPlist().containsKey("MessageType"))
				throw new IllegalStateException();
			return getPlist().get("MessageType").toString();
		default:
			throw new IllegalStateException("type is not MESSAGE_PLIST");
		}
	}

	/**
	 * Joins the two arrays once and caches the result; for example, a 16-byte header and a
	 * 200-byte payload give 216 bytes with the payload starting at offset 16.
	 */
	public synchronized byte[] getRawMessage() {
		if (rawHeader == null)
			throw new IllegalStateException("empty message");
		if (rawPayload == null)
			return rawHeader;

		if (rawMessage == null) {
			rawMessage = new byte[rawHeader.length + rawPayload.length];
			System.arraycopy(rawHeader, 0, rawMessage, 0, rawHeader.length);
			System.arraycopy(rawPayload, 0, rawMessage, rawHeader.length,
					rawPayload.length);
		}
		return rawMessage;
	}

	public boolean isEOF() {
		return type == null && rawHeader == null && rawPayload == null;
	}

	public NSDictionary getPlist() {
		if (plist != null)
			return plist;

		if (type != MessageType.MESSAGE_PLIST)
			throw new IllegalStateException("type != MESSAGE_PLIST");

		// A parse or cast failure is logged and null is returned without caching, so each later
		// call parses again.
		try {
			return plist = (NSDictionary) PropertyListParser.parse(this.rawPayload);
		} catch (Exception ex) {
			log.error("Failed to parse plist", ex);
		}
		return null;
	}

	public int getMessageTag() {
		return messageTag;
	}

	public byte[] getRawPayload() {
		return rawPayload;
	}
}
