package daemon.ios.forwarder;

import daemon.ios.common.ForwardingServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Copies data one way between two sockets until handleOnePacket returns false or throws. Ending
 * either way closes both sockets.
 */
public abstract class SocketPairForwarder implements Runnable {
	private final static Logger log = Logger.getLogger(SocketPairForwarder.class);

	protected ForwardingServer forwarder;
	protected Socket from;
	protected Socket to;
	protected long timeout;

	SocketPairForwarder(Socket from, Socket to) {
		// The timeout defaults to 60 s (60000 ms) and is only stored here.
		this(from, to, TimeUnit.SECONDS.toMillis(60));
	}

	private SocketPairForwarder(Socket from, Socket to, long timeout) {
		this.from = from;
		this.to = to;
		this.timeout = timeout;
	}

	public InputStream getInputStream() {
		try {
			InputStream input = from.getInputStream();
			if (input!=null) {
				return input;
			} else {
				closeSockets();
				return null;
			}
		} catch (IOException e1) {
			log.warn("IOException in getInputStream");
			log.trace("IOException in getInputStream", e1);
			closeSockets();
			return null;
		}
	}

	private OutputStream getOutputStream() {
		try {
			OutputStream out = to.getOutputStream();
			if (out != null) {
				return out;
			} else {
				closeSockets();
				return null;
			}
		} catch (IOException e1) {
			log.warn("IOException in getOutputStream");
			log.trace("IOException in getOutputStream", e1);
			closeSockets();
			return null;
		}
	}

	@Override
	public final void run() {
		try {
			while (true) {
				// The streams are fetched again each round. A null stream means both sockets have
				// already been closed.
				InputStream input = getInputStream();
				OutputStream out = getOutputStream();
				if (input==null || out==null) {
					log.warn("InputStream or OutputStream are null!");
					return;
				}
				// Exceptions also fall through to closeSockets, so the reads in the opposite
				// direction fail and that direction stops as well.
				if (!handleOnePacket(input, out)) {
					log.warn("Could not get more data (EOF).");
					break;
				}
				// Yields only when no bytes are buffered, letting other forwarding tasks run.
				if (input.available()<=0) {
					Thread.yield();
				}
			}
		} catch (IOException e) {
			log.warn("Could not get more data (IOException - see stack trace with TRACE log level).");
			log.trace("Exception during forward loop from " + from + " to " + to, e);
		} catch (Exception e) {
			log.warn("Could not get more data (Exception).");
			log.error("Exception during forward loop from " + from + " to " + to, e);
		}
		closeSockets();
	}

	/**
	 * The subclass has to implement this method and return <code>true</code> of more data is to be received.
	 *
	 * @param input To <code>InputStream</code> instance (the <code>from</code> socket)
	 * @param out	To <code>OutputStream</code> instance (the <code>to</code> socket)
	 * @return <code>false</code> if the socket is done, <code>true</code> to continue reading.
	 * @throws IOException			If there occurred an exception during reading.
	 * @throws InterruptedException If the thread wishes to shutdown synchronously due to external reasons.
	 */
	protected abstract boolean handleOnePacket(InputStream input, OutputStream out) throws IOException, InterruptedException;

	/**
	 * Closing both sockets also ends the opposite direction. Each close is guarded so that a
	 * failure on one does not skip the other.
	 */
	protected void closeSockets() {
		try {
			if (! from.isClosed()) { from.close(); }
		} catch (Exception e) {
			log.warn("Exception during from.close()", e);
		}
		try {
			if (! to.isClosed()) { to.close(); }
		} catch (Exception e) {
			log.warn("Exception during to.close()", e);
		}
	}


}
