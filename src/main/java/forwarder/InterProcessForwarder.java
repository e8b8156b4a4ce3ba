/*
 * Client side of an object-stream link to a daemon on localhost at Daemon.PORT. bind connects,
 * sends a start command for this device and agent, then starts a thread that sends a heartbeat
 * every second while continueRunning is true. close sends a stop command, clears the flag, waits a
 * second, interrupts that thread and closes the socket. The caller and the heartbeat thread both
 * write to objectOutputStream under its monitor, so their serialized objects do not interleave.
 * validateDaemonStatus is a separate one-shot probe that throws DaemonIsNotRunningException unless
 * the daemon answers a test command in time.
 */
package forwarder;

import cli.DaemonIsNotRunningException;

import daemon.Daemon;
import daemon.DaemonData;
import daemon.ios.common.ForwardingServer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class InterProcessForwarder implements ForwardingServer {

	private static Logger _log = Logger.getLogger(Forwarder.class);

	private Socket socket;
	private ObjectOutputStream objectOutputStream;
	private Thread hbThread;
	private AtomicBoolean continueRunning = new AtomicBoolean();
	private String id;
	private String deviceType;
	private int agentPort;
	private String agentPath;
	private final boolean isSecured;

	public InterProcessForwarder(String id, int port, String agentPath, boolean isSecured, String deviceType) {
		continueRunning.set(false);
		this.id = id;
		this.agentPort = port;
		this.agentPath = agentPath;
		this.deviceType = deviceType;
		this.isSecured = isSecured;
	}

	@Override
	public void close() throws IOException {
		if (socket == null) {
			return; // never bound: the daemon was not reached
		}
		DaemonData stop = DaemonData.createStopCommand("", agentPort, agentPath, isSecured, id, deviceType);
		synchronized (objectOutputStream) {
			objectOutputStream.writeObject(stop);
		}
		// Clearing the flag and then waiting one second lets the heartbeat loop finish its sleep
		// and exit on its own. If it is still asleep, the interrupt makes it close the socket and
		// end with a RuntimeException.
		continueRunning.set(false);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		hbThread.interrupt();
		socket.close();
	}

	@Override
	public synchronized void bind(SocketAddress local, SocketAddress remote, String urlPath, boolean isAgentSecured) throws IOException {

		// If the daemon cannot be reached, this throws before socket is set, so a later close
		// returns at once.
		socket = new Socket("localhost", Daemon.PORT);

		objectOutputStream = new ObjectOutputStream(socket.getOutputStream());

		continueRunning.set(true);
		DaemonData start = DaemonData.createStartCommand(((InetSocketAddress) remote).getHostName(), agentPort, agentPath, isSecured, id, deviceType);
		objectOutputStream.writeObject(start);
		// Sends the stream header and the start command to the daemon before any heartbeat.
		objectOutputStream.flush();

		hbThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// After a write or sleep failure the thread closes the socket and ends with a
					// RuntimeException, so isAlive then reports false through isClosed.
					while (continueRunning != null && continueRunning.get()) {
						DaemonData hb = DaemonData.createHeartbeatCommand("", agentPort, agentPath, isSecured, id, deviceType);
						synchronized (objectOutputStream) {
							objectOutputStream.writeObject(hb);
						}
						Thread.sleep(1000);
					}
				} catch (SocketException e) {
					_log.warn("Daemon was closed unexpectedly", e);
					closeSocketQuietly();
					throw new RuntimeException("remote debugging daemon was closed unexpected", e);
				} catch (IOException | InterruptedException e) {
					_log.warn(e);
					closeSocketQuietly();
					throw new RuntimeException(e);
				}
			}
		});
		hbThread.start();
	}

	@Override
	public boolean isAlive() {
		// Requires that bind has created the socket; before that, socket is null.
		return continueRunning.get() && socket.isConnected() && !socket.isClosed();
	}

	private void closeSocketQuietly() {
		try {
			socket.close();
		} catch (IOException e1) {
			_log.warn(e1);
		}
	}

	/**
	 * Runs the probe on its own thread so it can be given at most five seconds. A timeout, an
	 * interrupt or any failure inside the probe all end in DaemonIsNotRunningException.
	 */
	public static void validateDaemonStatus() throws IOException {

		final int timeout = 5;

		ExecutorService executor = Executors.newSingleThreadExecutor();

		Callable<Void> actionCallable = new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// The test command carries Daemon.PORT and a null id, and only a reply with that
				// same port and a null id counts as the daemon running.
				DaemonData status = DaemonData.createTestCommand(null, Daemon.PORT, "", false, null, null);
				try (Socket socket = new Socket("localhost", Daemon.PORT);
						ObjectOutputStream objectOutputStream = new ObjectOutputStream(socket.getOutputStream())) {
					objectOutputStream.writeObject(status);
					DaemonData data = null;
					// Creating the ObjectInputStream blocks until the daemon writes its stream
					// header back.
					try (ObjectInputStream inputStream = new ObjectInputStream(socket.getInputStream())) {
						data = (DaemonData) inputStream.readObject();
					} catch (ClassNotFoundException e) {
						// A ClassNotFoundException leaves data null, which the check below treats
						// as not running.
						_log.error("The class was not found during serialization");
					}
					if (data == null || data.getPort() != Daemon.PORT || data.getId() != null) {
						throw new DaemonIsNotRunningException();
					}
				} catch (IOException e) {
					throw new DaemonIsNotRunningException();
				}
				return null;
			}
		};

		Future<Void> future = executor.submit(actionCallable);
		try {
			future.get(timeout, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			// cancel(true) interrupts a probe that is stuck on connect or read; shutdownNow in
			// finally then frees the executor thread on every path.
			future.cancel(true);
			throw new DaemonIsNotRunningException();
		} catch (InterruptedException | ExecutionException e) {
			throw new DaemonIsNotRunningException();
		} finally {
			executor.shutdownNow();
		}
	}

}
