package daemon.android;

/**
 * A message for the adb client: bytes to write back, or, with a serial, bytes to hand on to that device's
 * transport; and whether the connection closes after it.
 */
public class TFMessage {

    private final String mSerial;
    private final byte[] mBytes;
    private final boolean mClose;

    private TFMessage(String serial, byte[] bytes, boolean close) {
        mSerial = serial;
        mBytes = bytes;
        mClose = close;
    }

    public static TFMessage newInstance(byte[] bytes, boolean close) {
        return new TFMessage(null, bytes, close);
    }

    public static TFMessage newInstance(String serial, byte[] bytes, boolean close) {
        return new TFMessage(serial, bytes, close);
    }

    public String getSerial() {
        return mSerial;
    }

    public byte[] getBytes() {
        return mBytes;
    }

    public boolean isClose() {
        return mClose;
    }
}
