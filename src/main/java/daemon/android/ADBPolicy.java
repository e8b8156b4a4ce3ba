package daemon.android;

import java.util.Iterator;

/**
 * Answers one kind of ADB host request: the messages to send back, in order.
 */
public interface ADBPolicy<RAW, STATE, MSG> {

    Iterator<MSG> execute(RAW rawMessage, STATE state);
}
