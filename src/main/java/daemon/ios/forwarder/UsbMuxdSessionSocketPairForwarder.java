package daemon.ios.forwarder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * One direction of a client/server socket pair; each packet is handed to the session's current
 * state, which decides how it is forwarded.
 */
public class UsbMuxdSessionSocketPairForwarder extends SocketPairForwarder {
	private static final Logger log = Logger.getLogger(UsbMuxdSessionSocketPairForwarder.class);
	
	private final RIDSession session;
	private final boolean fromClientToServer;
	
	/**
	 * @param fromClientToServer
	 *            is this forwarder will forward data from client to server
	 *            (otherwise from server to client)
	 * @param from
	 *            the client socket
	 * @param to
	 *            the server socket
	 */
	UsbMuxdSessionSocketPairForwarder(RIDSession session, Socket from, Socket to,
			boolean fromClientToServer) {
		super(from, to);
		
		this.session = session;
		this.fromClientToServer = fromClientToServer;
	}
	
	@Override
	protected boolean handleOnePacket(InputStream input, OutputStream out) throws IOException, InterruptedException {
		// Client-to-server packets never wait: the client's request is what moves the session out
		// of Initial, so blocking here would stall it forever.
		if (fromClientToServer) {
			return session.getState().forwardToServer(session, input, out);
		}
		// the client speaks first: its request sets the state that filters the server's answers
		session.waitForState(state -> state != SessionState.Initial);
		return session.getState().forwardToClient(session, input, out);
	}
}
