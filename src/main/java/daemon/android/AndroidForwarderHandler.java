/*
 * start connects to the agent's management service, makes sure the one local ADB server is
 * listening, then registers an ARDevice for the udid in the static ADBState that the server's
 * connections read; stop removes that device and its forwarders. Each handler tracks its own
 * device, while the state and the server belong to the class.
 */
package daemon.android;

import com.experitest.cloudagent.api.AgentManagementClientFactory;
import com.experitest.cloudagent.api.AgentManagementService;

import daemon.ForwarderHandler;
import forwarder.BaseForwarder;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

import utils.Utils;

/**
 * Adds an Android device of a remote agent to the local ADB server, which the first start opens on
 * BaseForwarder.ADB_SERVER_PORT.
 */
public class AndroidForwarderHandler implements ForwarderHandler {

    private static Logger _log = Logger.getLogger(AndroidForwarderHandler.class);
    private static final ADBState STATE = new ADBState();
    private static Channel adbServer;

    private ARDevice device;

    @Override
    public void start(String udid, String remoteAddress, int remotePort, String remotePath, boolean isSecured) {
        AgentManagementService service;
        if (remotePath == null) {
            service = AgentManagementClientFactory.create(remoteAddress, remotePort, 30000, isSecured);
        } else {
            service = ForwarderHandler.createServiceExporter(remoteAddress, remotePort, remotePath, 30000, isSecured,
                    "AgentManagementService", AgentManagementService.class);
        }
        _log.info("Agent " + remoteAddress + ":" + remotePort + " version " + service.getVersion());
        startAdbServer();
        device = new ARDevice(udid, ARDevice.RemotePurpose.DEBUG, service, STATE, remoteAddress, remotePort, remotePath, isSecured);
        STATE.addDevice(device);
        _log.info("Android forwarding started for device " + device);
    }

    @Override
    public void stop() {
        // device stays null when start never got as far as creating it.
        if (device != null) {
            STATE.removeDevice(device);
            _log.info("Android forwarding stopped for device " + device);
        }
    }

    /**
     * synchronized on the class so concurrent starts open one server; a later start sees adbServer
     * set and returns. If bind throws, adbServer stays null and the next start tries again.
     */
    private static synchronized void startAdbServer() {
        if (adbServer != null) {
            return;
        }
        ADB32ProtocolParser parser = new ADB32ProtocolParser(Utils.getAdbPath());
        ClientSocketChannelFactory cf = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
        ServerBootstrap bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        bootstrap.setPipelineFactory(() -> ADBMuxHandler.newPipeline(cf, parser, STATE));
        // Loopback only, so only clients on this machine reach it.
        adbServer = bootstrap.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), BaseForwarder.ADB_SERVER_PORT));
        _log.info("ADB server listening on " + adbServer.getLocalAddress());
    }
}
