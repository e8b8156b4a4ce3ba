package daemon.ios.usbmuxd;

import java.io.Serializable;
import java.util.Arrays;

public class OrderedPacket implements Serializable {

	// usbmuxd header: four little-endian ints - length (header included),
	// version, type and tag - followed by the payload (an XML plist).

	public enum HeaderType {
		// Default usbmuxd header. The XML payload starts with "<?"
		// ("<?" = 60,63 -> encode to ASCII)
		USBMUXD(new byte[] { (byte) 0xf8, 0x01, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x08, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00 });

		private final byte[] header;

		private HeaderType(byte[] header) {
			this.header = header;
		}

		public byte[] getHeader() {
			return header;
		}
	}

	private static final long serialVersionUID = -575360318565875304L;
	private byte[] data;

    /**
     * Little-endian read of the first four bytes. The top byte keeps its sign, so {0x14,0,0,0}
     * gives 20 and values above 0x7FFFFFFF come out negative.
     */
    private int getIntegerFromByte(byte[] byteArr) {
        return byteArr[3] << 24 | (byteArr[2] & 0xFF) << 16 | (byteArr[1] & 0xFF) << 8 | (byteArr[0] & 0xFF);
    }

	public OrderedPacket() {

	}

	public OrderedPacket(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		return "OrderedPacket [data=" + new String(data) + "]";
	}

	/**
	 * Packs a number into 4 bytes (little-endian, LSB first).
	 */
	private void packInt(byte[] message, int offset, int packedNum) {
		// Example: 276 (0x114) packs as 0x14, 0x01, 0x00, 0x00.
		byte b0 = (byte) (packedNum & 0x000000FF);
		byte b1 = (byte) (((packedNum & 0x0000FF00) >> 8) & 0x000000FF);
		byte b2 = (byte) (((packedNum & 0x00FF0000) >> 16) & 0x000000FF);
		byte b3 = (byte) (((packedNum & 0xFF000000) >> 24) & 0x000000FF);

		message[offset + 3] = b3;
		message[offset + 2] = b2;
		message[offset + 1] = b1;
		message[offset + 0] = b0;
	}
	
	/**
	 * Add header byte to the data.
	 * @param tag - tag written into the header.
	 */
	public void addHeader(int tag) {
		// A packet whose first four bytes already equal its length counts as headed and is left
		// alone, so a second call adds nothing.
		if (containHeader()) {
			return;
		} else {
			byte[] newData = new byte[data.length + HeaderType.USBMUXD.getHeader().length];
			byte[] header = Arrays.copyOf(HeaderType.USBMUXD.getHeader(), HeaderType.USBMUXD.getHeader().length);
			// The length field covers header plus payload: a 100-byte payload gets 116. Bytes 4-11
			// keep the template's version and type, and the tag goes at offset 12.
			packInt(header, 0, data.length + HeaderType.USBMUXD.getHeader().length);
			packInt(header, 12, tag);
			
			for (int i = 0; i < HeaderType.USBMUXD.getHeader().length; i++) {
				newData[i] = header[i];
			}
			
			for (int i = 0; i < data.length; i++) {
				newData[i + HeaderType.USBMUXD.getHeader().length] = data[i];
			}

			data = newData;
		}
	}
	
	/**
	 * Checks if the data contains a header.
	 */
	public boolean containHeader() {
		if (data == null)
			return false;
		return this.getSizeFromHeader() == data.length;
	}

	/**
	 * Extracts the header bytes from the data and retrieves the size of the packet
	 */
	public int getSizeFromHeader() {
		return getIntegerFromByte(Arrays.copyOfRange(data, 0, 4));
	}

	/**
	 * Retrieves the header from the data.
	 */
	public byte[] getHeader() {
		// The header is everything before the first "<?" among the first 20 bytes. With "<?" at
		// 16, the 16-byte header is returned; at offset 0, null.
		int index = 0;

		for (int i = 0; i < 20; i++) {
			index = i;
			if (data[i] == '<' && data[i + 1] == '?') {
				break;
			}
		}

		if (index == 0)
			return null;
		return Arrays.copyOfRange(data, 0, index);
	}
}
