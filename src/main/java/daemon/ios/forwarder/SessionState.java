/*
 * Each constant is a usbmuxd session state that decides how one message or chunk moves in each
 * direction. Returning false tells the caller that the direction is finished. By default bytes are
 * copied as they arrive and end-of-stream switches the session to Closed. Initial parses the
 * client's first message and switches the state by its plist MessageType. ListDevices and Listen
 * rewrite server replies so that the client sees only devices whose UDID is in the forwarder's
 * map, recording their device IDs there. Closed stops both directions without reading.
 */
package daemon.ios.forwarder;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import daemon.ios.usbmuxd.Message;
import daemon.ios.usbmuxd.MessageReader;
import daemon.ios.usbmuxd.MessageType;
import daemon.ios.usbmuxd.OrderedPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This enumeration represents the type of plist that the connected
 * client of the server asks to do.
 */
public enum SessionState {

	/**
	 * Starting state of every session, set by the RIDSession constructor.
	 */
	Initial {
		@Override
		public boolean forwardToServer(RIDSession context, InputStream fromClientToForwarder, OutputStream fromForwarderToServer) throws IOException {
			//
			// Read one message from the client: a plist request switches the session to the requested state,
			// anything else switches it to Other. The message itself is always forwarded to the server.
			//

			Message message = MessageReader.readOneMessage(fromClientToForwarder);
			// End-of-stream closes the session without writing anything.
			if (message.isEOF()) {
				context.setState(Closed);
				return false;
			} else if (message.type == MessageType.MESSAGE_PLIST) {
				SessionState newState;
				try {
					// The MessageType string must match a constant name exactly: "ListDevices"
					// gives ListDevices, while an unknown name such as "Foo" falls back to Other
					// in the catch.
					newState = SessionState.valueOf(message.getMessageType());
					log.debug("Transforming session to new state: " + newState);
				} catch (IllegalArgumentException ise) {
					log.warn("Unknown SessionState: '" + message.getMessageType() + "'. Setting state to '" + Other + "'.");
					newState = Other;
				}
				context.setState(newState);

				//
				// Remember the device service port the client connects to; port 32498 is the lockdown service
				//
				if (newState == SessionState.Connect) {
					// PortNumber is read from the request plist as an NSNumber and stored on the
					// session before the lockdown check.
					int servicePortNumber = ((NSNumber) message.getPlist().get("PortNumber")).intValue();
					log.trace("Client is connecting to device service at port #"+servicePortNumber);
					context.setServicePortNumber(servicePortNumber);
					// The state is set twice, so a waiter may observe Connect before
					// ConnectToLockDown.
					if (servicePortNumber==32498) {
						context.setState(SessionState.ConnectToLockDown);
					}
				}
			} else {
				context.setState(Other);
				log.trace(name() + ": Forwarding byte stream from client to server:\n" + new String(message.getRawMessage()));
			}
			// Requests are passed on unchanged; only replies to the client are ever rewritten.
			fromForwarderToServer.write(message.getRawMessage());
			return true;
		}

		@Override
		public boolean forwardToClient(RIDSession context, InputStream fromServerToForwarder, OutputStream fromForwarderToClient) throws IOException {
			Message message = MessageReader.readOneMessage(fromServerToForwarder);
			if (message.isEOF()) {
				context.setState(Closed);
				return false;
			} else {
				log.error(name() + ": Forwarding byte stream from server to client:\n" + new String(message.getRawMessage()));
				fromForwarderToClient.write(message.getRawMessage());
				return true;
			}
		}

	},

	/**
	 * This state and ConnectToLockDown, ReadPairRecord, ReadBUID and Other keep the default byte
	 * copying in both directions.
	 */
	Connect,

	ConnectToLockDown,

	/**
	 * Filters the device list sent to the client down to the forwarded devices.
	 */
	ListDevices {
		@Override
		public boolean forwardToClient(RIDSession context, InputStream fromServerToForwarder, OutputStream fromForwarderToClient) throws IOException {
			Message message = MessageReader.readOneMessage(fromServerToForwarder);
			if (message.isEOF()) {
				context.setState(Closed);
				return false;
			} else if (message.type == MessageType.MESSAGE_PLIST) {
				NSDictionary plist = message.getPlist();
				NSDictionary processedPlist = processDevicesPList(plist, context);
				// Null means no UDIDs are forwarded; the reply is dropped but the direction stays
				// open.
				if (processedPlist == null) {
					return true;
				} else if (processedPlist != plist) {
					// The rewritten dictionary is encoded as an XML plist with a new header that
					// carries the original message tag.
					OrderedPacket opacket = new OrderedPacket(processedPlist.toXMLPropertyList().getBytes());
					opacket.addHeader(message.getMessageTag());
					fromForwarderToClient.write(opacket.getData());
				} else {
					fromForwarderToClient.write(message.getRawMessage());
				}
			} else {
				fromForwarderToClient.write(message.getRawMessage());
				log.error(name() + ": Forwarding byte stream from client to server:\n" + new String(message.getRawMessage()));
			}
			return true;
		}

		NSDictionary processDevicesPList(NSDictionary plist, RIDSession session) {
			// With no UDIDs to match, the whole reply is dropped.
			if (session.getUDIDs() == null || session.getUDIDs().isEmpty()) {
				return null;
			}
			try {
				NSDictionary result = new NSDictionary();
				// Copy every entry except the device list
				String[] keys = plist.allKeys();
				for (String key : keys) {
					if (!PLIST_DEVICE_LIST.equals(key)) {
						result.put(key, plist.get(key));
					}
				}
				List<NSObject> devices = new ArrayList<NSObject>();
				// Each entry must hold Properties with SerialNumber and DeviceID; any missing or
				// mistyped value throws and falls through to the unfiltered plist.
				NSObject[] parameters = ((NSArray) plist.objectForKey(PLIST_DEVICE_LIST)).getArray();
				for (NSObject parameter : parameters) {
					NSDictionary properties = (NSDictionary) ((NSDictionary) parameter).get(PLIST_PROPERTIES);
					String udid = properties.get(PLIST_SERIAL_NUMBER).toString();
					int id = ((NSNumber) properties.get(PLIST_DEVICE_ID)).intValue();
					// With map {abc: -1} and entries abc (ID 5) and def (ID 7), the result lists
					// only abc and the map becomes {abc: 5}.
					if (session.getUDIDs().containsKey(udid)) {
						session.getUDIDs().put(udid, id);
						devices.add(parameter);
					}
				}
				result.put(PLIST_DEVICE_LIST, new NSArray(devices.toArray(new NSObject[0])));
				return result;
			} catch (Exception ex) {
				log.warn("Could not filter devices plist", ex);
				return plist;
			}
		}

	},

	/**
	 * Passes on to the client only the attach and detach notifications of the forwarded devices.
	 */
	Listen {
		@Override
		public boolean forwardToClient(RIDSession context, InputStream fromServerToForwarder, OutputStream fromForwarderToClient) throws IOException {
			Message message = MessageReader.readOneMessage(fromServerToForwarder);
			if (message.isEOF()) {
				context.setState(Closed);
				return false;
			} else if (message.type == MessageType.MESSAGE_PLIST) {
				NSDictionary plist = message.getPlist();
				NSDictionary processedPlist = processDevicePList(plist, context);
				// Null drops this notification while keeping the stream open.
				if (processedPlist == null)
					return true;
				else if (processedPlist != plist) {
					OrderedPacket opacket = new OrderedPacket(processedPlist.toXMLPropertyList().getBytes());
					opacket.addHeader(message.getMessageTag());
					fromForwarderToClient.write(opacket.getData());
				} else {
					// forward the unchanged message
					fromForwarderToClient.write(message.getRawMessage());
				}
				return true;
			} else {
				log.error(name() + ": Forwarding byte stream from client to server:\n" + new String(message.getRawMessage()));
				fromForwarderToClient.write(message.getRawMessage());
				return true;
			}
		}

		/**
		 * For an attachment, records the device ID of a forwarded UDID in the context and returns the unmodified plist,
		 * or null if the device is not forwarded. For a detachment, resets the device ID of the matching UDID and returns
		 * the plist, or null if no forwarded device has that ID. Any other message type is returned unmodified.
		 * @param plist The plist
		 * @param context The context for this session
		 * @return The plist to forward, or null to drop it
		 */
		NSDictionary processDevicePList(NSDictionary plist, RIDSession context) {
			if (plist == null) {
				return null;
			}
			if (context == null || context.getUDIDs() == null || context.getUDIDs().isEmpty()) {
				return null;
			}

			try {
				Map<String, Integer> udids = context.getUDIDs();

				// A plist without MessageType throws here and is forwarded unchanged by the catch
				// below.
				String messageType = plist.get(SessionState.PLIST_MESSAGE_TYPE).toString();
				if ("Attached".equals(messageType)) {
					NSDictionary properties = (NSDictionary) plist.get(PLIST_PROPERTIES);
					String serial = properties.get(PLIST_SERIAL_NUMBER).toString();
					int id = ((NSNumber) properties.get(PLIST_DEVICE_ID)).intValue();
					if (udids.containsKey(serial)) {
						udids.put(serial, id);
						return plist;
					} else {
						return null;
					}
				} else if ("Detached".equals(messageType)) {
					// For a detachment the DeviceID sits at the top level, not under Properties.
					int id = ((NSNumber) plist.get(PLIST_DEVICE_ID)).intValue();
					String udid = null;
					// The loop has no break, so when several UDIDs hold the same ID the last one
					// iterated is chosen; with map {abc: 5}, ID 5 resets abc to -1 and ID 9 drops
					// the plist.
					for (Map.Entry<String, Integer> entry: udids.entrySet()) {
						if (entry.getValue().intValue() == id) {
							udid = entry.getKey();
						}
					}
					if (udid == null) {
						return null; // not one of the forwarded devices
					} else {
						udids.put(udid, -1);
						return plist;
					}
				} else {
					return plist;
				}
			} catch (Exception ex) {
				log.warn("Could not filter device plist:\n " + plist.toXMLPropertyList(), ex);
				return plist;
			}
		}

	},

	ReadPairRecord,

	ReadBUID,

	/**
	 * Any other states 
	 */
	Other,

	/**
	 * Both directions stop without reading, so a forwarder that calls in after the session closed
	 * ends at once.
	 */
	Closed {

		@Override
		public boolean forwardToServer(RIDSession context, InputStream fromClientToForwarder, OutputStream fromForwarderToServer) throws IOException {
			return false;
		}

		@Override
		public boolean forwardToClient(RIDSession context, InputStream fromServerToForwarder, OutputStream fromForwarderToClient) throws IOException {
			return false;
		}

	};

	private static final Logger log = Logger.getLogger(SessionState.class);

	/**
	 * One read of up to 5 KiB with no message framing; false only at end-of-stream, while a
	 * zero-byte read writes nothing and returns true.
	 */
	private static boolean blindlyForward(InputStream toForwarder, OutputStream fromForwarder) throws IOException {
		byte[] buffer = new byte[5 * 1024];
		int n;
		if ((n = toForwarder.read(buffer)) >= 0) {
			fromForwarder.write(buffer, 0, n);
			return true;
		} else {
			return false;
		}
	}

	public static final String PLIST_MESSAGE_TYPE = "MessageType";
	private static final String PLIST_SERIAL_NUMBER = "SerialNumber";
	private static final String PLIST_PROPERTIES = "Properties";
	private static final String PLIST_DEVICE_LIST = "DeviceList";
	private static final String PLIST_DEVICE_ID = "DeviceID";
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

	protected static String bytesToHex(byte[] bytes) {
		return bytesToHex(bytes, bytes.length);
	}

	/**
	 * Each of the first n bytes becomes two uppercase hex digits, for example 0x3F gives "3F"; n
	 * must not exceed the array length.
	 */
	protected static String bytesToHex(byte[] bytes, int n) {
		char[] hexChars = new char[n * 2];
		for (int j = 0; j < n; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Used by every state that does not override it.
	 */
	public boolean forwardToClient(RIDSession context, InputStream fromServerToForwarder, OutputStream fromForwarderToClient) throws IOException {
		if (blindlyForward(fromServerToForwarder, fromForwarderToClient)) {
			return true;
		} else {
			context.setState(Closed);
			return false;
		}
	}

	public boolean forwardToServer(RIDSession context, InputStream fromClientToForwarder, OutputStream fromForwarderToServer) throws IOException {
		if (blindlyForward(fromClientToForwarder, fromForwarderToServer)) {
			return true;
		} else {
			context.setState(Closed);
			return false;
		}
	}
}
