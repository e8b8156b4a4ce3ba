/*
 * An IOException whose fixed message says the remote debugging daemon is not running.
 */
package cli;

import java.io.IOException;

public class DaemonIsNotRunningException extends IOException {

    private static final long serialVersionUID = 1L;

    public DaemonIsNotRunningException() {
        super("The remote debugging daemon is not running");
    }
}
