/*
 * Called by ADBState.fireOnChange, which addDevice and removeDevice run.
 */
package daemon.android;

public interface ADBStateChange {

    void onStateChange();
}
