package daemon;

import daemon.android.AndroidForwarderHandler;
import daemon.ios.forwarder.IosForwarderHandler;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

import utils.Configuration;
import utils.Utils;

/**
 * The remote debugging daemon: takes the CLI's DaemonData on localhost:29185, a thread per connection, and
 * forwards each started device until its connection stops it or ends.
 */
public class Daemon implements Closeable {

    private static Logger _log = Logger.getLogger(Daemon.class);
    public static final int PORT = 29185;

    private final ServerSocket serverSocket;

    public Daemon() throws IOException {
        // Binding to the loopback address means only processes on this machine can connect. The
        // port is fixed, so a second daemon on the same machine fails here.
        serverSocket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        Utils.initLogger(Configuration.getInstance().getLogPath(), true);
        new Daemon().serve();
    }

    public void serve() {
        _log.info("Remote debugging daemon listening on " + serverSocket.getLocalSocketAddress());
        // close() ends this loop: accept() then throws, and the closed check keeps that from being
        // logged as an error.
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                // Each connection gets its own thread, named after the client's port.
                new Thread(() -> handle(socket), "daemon client " + socket.getPort()).start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    _log.error("Failed to accept a connection", e);
                }
            }
        }
    }

    private void handle(Socket socket) {
        ForwarderHandler handler = null;
        ObjectOutputStream out = null;
        try (socket; ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
            // Only DaemonData and its Command enum may be deserialized, and "!*" rejects every
            // other class. The filter is set before the first readObject.
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("daemon.DaemonData;daemon.DaemonData$Command;java.lang.Enum;!*"));
            while (true) {
                DaemonData data = (DaemonData) in.readObject();
                switch (data.getCommand()) {
                    case TEST:
                        // The output stream is created on the first TEST and reused afterwards,
                        // because each new ObjectOutputStream writes its own stream header.
                        out = out == null ? new ObjectOutputStream(socket.getOutputStream()) : out;
                        out.writeObject(data);
                        out.flush();
                        break;
                    case START:
                        _log.info("Starting " + data.getDeviceType() + " device " + data.getId() + " of agent " + data.getHost() + ":" + data.getPort());
                        // Any device type other than "ios" (in any case) goes to the Android
                        // handler. The iOS handler is a shared instance.
                        handler = "ios".equalsIgnoreCase(data.getDeviceType()) ? IosForwarderHandler.getInstance() : new AndroidForwarderHandler();
                        // Only the most recent START's handler is kept for stopping in the finally
                        // block.
                        handler.start(data.getId(), data.getHost(), data.getPort(), data.getPath(), data.isSecured());
                        break;
                    case STOP:
                        // STOP leaves the loop through finally, which stops the handler, and the
                        // try closes the socket.
                        return;
                    default:
                        break;
                }
            }
        } catch (EOFException e) {
            // The client closed the stream without sending STOP.
            _log.info("Connection ended: " + socket.getRemoteSocketAddress());
        } catch (Exception e) {
            _log.error("Closing the connection " + socket.getRemoteSocketAddress(), e);
        } finally {
            // Runs on STOP, EOF and error alike. It is skipped when no START came.
            if (handler != null) {
                handler.stop();
            }
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
