/*
 * Maps a usbmuxd message type code read from the wire to its enum constant.
 */
package daemon.ios.usbmuxd;

import java.text.ParseException;

/**
 * The usbmuxd message types this forwarder reads.
 */
public enum MessageType {
    MESSAGE_PLIST(8);

    private final int code;

    MessageType(int code) {
        this.code = code;
    }

    public static MessageType byCode(int code) throws ParseException {
        for (MessageType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        // Any code but 8 ends here, as a ParseException at offset 0.
        throw new ParseException("Unknown usbmuxd message type: " + code, 0);
    }
}
