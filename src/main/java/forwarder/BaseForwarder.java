/*
 * Starts a tunnel by handing it to a forwarding daemon through an InterProcessForwarder, passing
 * on the device id, agent port, optional agent path, security flag and device type given at
 * construction. close and isAlive only act on the forwarder that run creates: before run, close
 * does nothing and isAlive reports false.
 */
package forwarder;

import daemon.ios.common.ForwardingServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;

import org.apache.log4j.Logger;

public class BaseForwarder extends Forwarder {

    private static Logger _log = Logger.getLogger(BaseForwarder.class);
    public static final String FORWARDER_NAME = "iOS_forwarder";
    public static final String USBMUXD_LOC = "/var/run/usbmuxd";
    public static final String MUX_HANDLER_NAME = "mux";
    public static final int ADB_SERVER_PORT = 5037;

    private ForwardingServer forwarder;
    private String id;
    private int agentPort;
    private String agentPath;
    private boolean isAgentSecured;
    private String deviceType;

    /**
     * This constructor leaves agentPath null, and run then passes that null both to the
     * InterProcessForwarder and to bind.
     */
    public BaseForwarder(String tunnelName, SocketAddress local, SocketAddress remote, String id, int port, boolean isSecured, String deviceType) {
        super(tunnelName, local, remote);
        this.id = id;
        this.agentPort = port;
        this.deviceType = deviceType;
        this.isAgentSecured = isSecured;
    }

    public BaseForwarder(String tunnelName, SocketAddress local, SocketAddress remote, String id, int port, String agentPath, boolean isSecured, String deviceType) {
        super(tunnelName, local, remote);
        this.id = id;
        this.agentPort = port;
        this.agentPath = agentPath;
        this.deviceType = deviceType;
        this.isAgentSecured = isSecured;
    }

    @Override
    public void run() throws IOException {
        // Both addresses must be InetSocketAddress; any other SocketAddress throws
        // ClassCastException here, before anything is bound.
        _log.info("Forwarding *:" + ((InetSocketAddress) localAddress).getPort() + " to "
                + ((InetSocketAddress) remoteAddress).getHostName() + ':' + ((InetSocketAddress) remoteAddress).getPort() + " ...");

        // bind connects to the local daemon, sends the start command and starts the heartbeat
        // thread.
        forwarder = new InterProcessForwarder(id, agentPort, agentPath, isAgentSecured, deviceType);
        forwarder.bind(localAddress, remoteAddress, agentPath, isAgentSecured);
    }

    @Override
    public void close() {
        try {
            if (forwarder != null) {
                forwarder.close();
            }
        } catch (SocketException e) {
            _log.warn("Daemon was closed unexpected", e);
        } catch (IOException e) {
            _log.error("could not close forwarder properly", e);
        }
    }

    public boolean isAlive() {
        return forwarder != null && forwarder.isAlive();
    }

}
