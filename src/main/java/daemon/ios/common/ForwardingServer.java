/*
 * Closeable contract, implemented by RIDLocalThreadForwarder, for binding a local address to a
 * remote agent and reporting liveness.
 */
package daemon.ios.common;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketAddress;

public interface ForwardingServer extends Closeable {

    boolean isAlive();

    void bind(SocketAddress localAddress, SocketAddress remoteAddress, String agentPath, boolean isAgentSecured) throws IOException;
}
