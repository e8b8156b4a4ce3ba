/*
 * Listens on a unix-domain server socket and, for each accepted client, opens a socket to the
 * agent's debug port through a socket factory chosen by the security flag. The pair is handed to a
 * RIDSession, which runs itself and its two directional forwarders on this class's thread pool
 * through execute. bind must come first: it creates the server socket, sets alive and starts the
 * accepting thread. close clears alive, shuts the pool, interrupts the thread and closes the
 * server socket to unblock accept. The UDID map is shared with every session through getUDIDs.
 */
package daemon.ios.forwarder;

import com.experitest.cloudagent.api.AgentTargetedSocketFactory;
import com.experitest.cloudagent.api.tcpoverws.TowsSocketFactory;

import daemon.ios.common.ForwardingServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.SocketFactory;
import javax.xml.ws.WebServiceException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.newsclub.net.unix.AFUNIXServerSocket;

import utils.UnmodifiableKeySetMap;

/**
 * Serves a local {@link AFUNIXServerSocket} in place of the usbmuxd socket and forwards every
 * accepted client connection to the debug port of a remote agent, either through an
 * {@link AgentTargetedSocketFactory} or via TOWS (TCP over Web Socket).
 */
public class RIDLocalThreadForwarder implements ForwardingServer, Executor {
	/**
	 * Remote sockets go to this port on the agent host; the bound remote port only configures the
	 * socket factory.
	 */
	private static final int IOS_DEBUG_PORT = 27015;

	private static Logger _log = Logger.getLogger(RIDLocalThreadForwarder.class);

	/**
	 * A cached pool gives each session and each direction its own thread, growing with the number
	 * of open connections.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();
	private AFUNIXServerSocket serverSocket;
	private Thread acceptThread;
	/**
	 * True from bind until close; the accept loop runs only while it holds.
	 */
	private AtomicBoolean alive;

	/** Maps the forwarded device UDIDs to their usbmuxd device IDs (-1 while unknown). */
	private final Map<String, Integer> udidToID;

	/**
	 * Starts with the single given UDID mapped to -1.
	 */
	RIDLocalThreadForwarder(String id) {
		udidToID = UnmodifiableKeySetMap.unmodifiableKeySetMap(new HashMap<String, Integer>() {{
			put(id,-1);
		}});
		alive = new AtomicBoolean(false);
	}

	/**
	 * alive is cleared first so that the IOException from closing the server socket makes the
	 * accept loop stop instead of logging and retrying.
	 */
	public void close() throws WebServiceException {
		alive.set(false);
		executor.shutdown();
		if (acceptThread != null) {
			acceptThread.interrupt();
		}
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			_log.error("", e);
		}
	}

	public void bind(SocketAddress localAddress, SocketAddress remoteAddress, String agentPath, boolean isAgentSecured) throws IOException {
		serverSocket = AFUNIXServerSocket.newInstance();
		// Integer.MAX_VALUE requests the largest backlog of pending client connections.
		serverSocket.bind(localAddress, Integer.MAX_VALUE);
		// Set before the thread starts so the loop condition holds on its first check.
		alive.set(true);
		// remoteAddress must be an InetSocketAddress; any other type fails this cast.
		acceptThread = new AcceptingThread((InetSocketAddress) remoteAddress, isAgentSecured, agentPath);
		acceptThread.start();
	}

	public boolean isAlive() {
		return alive.get();
	}

	/**
	 * Lets RIDSession run itself and its two forwarders on the shared pool.
	 */
	public void execute(Runnable command) {
		executor.execute(command);
	}

	/**
	 * Returns the live map, so a device ID recorded by one session is seen by every session of
	 * this forwarder.
	 */
	Map<String, Integer> getUDIDs() {
		return udidToID;
	}

	class AcceptingThread extends Thread {
		private final InetSocketAddress remoteAddress;
		private final boolean isAgentSecured;
		private String agentPath;
		private Logger log = Logger.getLogger(RIDLocalThreadForwarder.class);

		AcceptingThread(InetSocketAddress remoteAddress, boolean isAgentSecured, String agentPath) {
			this.remoteAddress = remoteAddress;
			this.isAgentSecured = isAgentSecured;
			this.agentPath = agentPath;
		}

		public void run() {
			try {
				String socketFactoryToUse;
				// The factory type is chosen once per bind: secured agents use
				// AgentTargetedSocketFactory, others TOWS.
				if (isAgentSecured) {
					socketFactoryToUse = AgentTargetedSocketFactory.class.getSimpleName();
				} else {
					socketFactoryToUse = TowsSocketFactory.class.getSimpleName();
				}
				// Runs until the forwarder is closed or this thread is interrupted.
				while (RIDLocalThreadForwarder.this.isAlive()) {
					Socket s = null;
					try {
						// interrupted() also clears the flag; checking it before the blocking
						// accept turns an interrupt from close into a clean exit.
						if (interrupted()) {
							throw new InterruptedException();
						}
						s = serverSocket.accept();
						SocketFactory socketFactory;
						switch (socketFactoryToUse) {
							case "DefaultSocketFactory":
								socketFactory = SocketFactory.getDefault();
								break;
							case "AgentTargetedSocketFactory":
								// A new factory is built for every accepted connection.
								socketFactory = new AgentTargetedSocketFactory(remoteAddress.getHostName(), remoteAddress.getPort(), isAgentSecured);
								break;
							case "TowsSocketFactory":
							default:
								if (agentPath != null) {
									if (!agentPath.startsWith("/")) {
										agentPath = "/" + agentPath;
									}
									URI uri = URI.create((isAgentSecured ? "https://" : "http://") + remoteAddress.getHostName() + ":" + remoteAddress.getPort() + agentPath);
									socketFactory = new TowsSocketFactory(uri, isAgentSecured);
								} else {
									socketFactory = new TowsSocketFactory(remoteAddress.getHostName(), remoteAddress.getPort(), isAgentSecured);
								}
								break;
						}
						Socket remoteSocket = socketFactory.createSocket(remoteAddress.getHostName(), IOS_DEBUG_PORT);
						// Submitting the session to the pool lets this loop return to accept at
						// once.
						RIDSession session = new RIDSession(RIDLocalThreadForwarder.this, s, remoteSocket);
						session.execute();
					} catch (IOException e) {
						// The accepted client socket is closed; while still alive the error is
						// logged and the loop waits 300 ms before accepting again.
						IOUtils.closeQuietly(s);
						if (RIDLocalThreadForwarder.this.isAlive()) {
							log.error("An error occured during accepting clients.", e);
							Thread.sleep(300);
						} else {
							log.debug("Exception after forwarder has been closed: " + e.getMessage());
							break;
						}
					}
				}
			} catch (InterruptedException interrupted) {
				log.debug("Interrupted.");
			}
			log.debug("Shutting down.");
		}
	}

}
