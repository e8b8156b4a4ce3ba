/*
 * execute tries the targets in a fixed order, serial, USB device, emulator, then any, and hands
 * the request to the method of the first check that accepts it. A request no check accepts throws
 * IllegalArgumentException, which ADBMuxHandler.answer catches as a RuntimeException, closing the
 * client connection.
 */
package daemon.android;

import java.util.Iterator;

/**
 * A request that is answered by whom it targets: a serial ("host-serial:"), the USB device ("host-usb:"),
 * the emulator ("host-local:") or any device ("host:").
 */
public abstract class ADBRequestPolicy {

    protected abstract boolean isToDevice(String rawMessage);

    protected abstract boolean isToEmulator(String rawMessage);

    protected abstract boolean isToSerial(String rawMessage);

    protected abstract boolean isToAny(String rawMessage);

    protected abstract Iterator<TFMessage> toDevice(String rawMessage, IADBState state);

    protected abstract Iterator<TFMessage> toEmulator(String rawMessage, IADBState state);

    protected abstract Iterator<TFMessage> toSerial(String rawMessage, IADBState state);

    protected abstract Iterator<TFMessage> toAny(String rawMessage, IADBState state);

    /**
     * Returns the chosen method's iterator untouched; nothing here reads or changes the state.
     */
    public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
        if (isToSerial(rawMessage)) {
            return toSerial(rawMessage, state);
        }
        if (isToDevice(rawMessage)) {
            return toDevice(rawMessage, state);
        }
        if (isToEmulator(rawMessage)) {
            return toEmulator(rawMessage, state);
        }
        if (isToAny(rawMessage)) {
            return toAny(rawMessage, state);
        }
        throw new IllegalArgumentException("Request with no target: " + rawMessage);
    }
}
