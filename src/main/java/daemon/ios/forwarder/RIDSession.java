/*
 * Pairs an accepted client socket with its agent socket using two forwarders, one per direction,
 * run on the owning forwarder's pool. It holds the session's SessionState, which the states change
 * as they parse messages. setState wakes any thread blocked in waitForState.
 */
package daemon.ios.forwarder;

import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.function.Predicate;

/**
 * This class represents a session between a remote peer and a local server
 */
public class RIDSession implements Runnable {

	private final SocketPairForwarder forward;
	private final SocketPairForwarder backward;
	private final RIDLocalThreadForwarder forwarder;
	private SessionState state;
	private final Object stateLock = new Object();
	/**
	 * Set from the PortNumber of the client's Connect request.
	 */
	private int servicePortNumber;

	RIDSession(RIDLocalThreadForwarder ridLocalThreadForwarder, Socket s, Socket remoteSocket) throws SocketException {
		this.state = SessionState.Initial;
		this.forward = new UsbMuxdSessionSocketPairForwarder(this, s, remoteSocket, true);
		this.backward = new UsbMuxdSessionSocketPairForwarder(this, remoteSocket, s, false);
		this.forwarder = ridLocalThreadForwarder;
	}

	/**
	 * Two hops: this submits the session, whose run then submits both directions.
	 */
	public void execute() {
		forwarder.execute(this);
	}

	@Override
	public void run() {
		forwarder.execute(forward);
		forwarder.execute(backward);
	}

	public void setState(SessionState newState) {
		synchronized (stateLock) {
			state = newState;
			stateLock.notifyAll();
		}
	}

	public SessionState getState() {
		// Read without the lock; waitForState calls it while holding the lock.
		return state;
	}

	Map<String, Integer> getUDIDs() {
		return forwarder.getUDIDs();
	}

	public void setServicePortNumber(int servicePortNumber) {
		this.servicePortNumber = servicePortNumber;
	}

	public int getServicePortNumber() {
		return servicePortNumber;
	}

	public void waitForState(Predicate<SessionState> sessionStateFilter) throws InterruptedException {
		synchronized (stateLock) {
			// Rechecked after every wake-up because notifyAll fires on any state change, not only
			// the awaited one.
			while (!sessionStateFilter.test(getState())) {
				stateLock.wait();
			}
		}
	}
}
