package cli;

import com.experitest.cloudagent.api.AgentManagementClientFactory;
import com.experitest.cloudagent.api.IosDevicesService;

import forwarder.BaseForwarder;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.newsclub.net.unix.AFUNIXSocketAddress;

import utils.SleepingBeauty;

/**
 * The DebugOnAgent class is responsible for managing remote debugging sessions
 * on devices connected to an agent. It supports both Android and iOS device types
 * and allows starting, monitoring, and stopping remote debugging sessions.
 *
 */
public class DebugOnAgent {
    private static Logger _log = Logger.getLogger(DebugOnAgent.class);

    private final String ip;
    private final int port;
    private final String agentPath;
    private final String udid;
    /**
     * The monitor thread writes this flag and other threads read it, hence the atomic.
     */
    private AtomicBoolean isDebugging = new AtomicBoolean(false);

    private Thread monitor = null;
    private BaseForwarder forwarder = null;
    private String deviceType = null;

    private boolean isSecured;


    /**
     * Constructs a new DebugOnAgent instance with the specified parameters.
     *
     * @param ip        IP address of the agent.
     * @param port      Port number of the agent.
     * @param agentPath Path to the agent, if applicable.
     * @param udid      Unique device identifier of the device to start debugging.
     * @param deviceType Type of the device (e.g., "Android", "iOS").
     * @param isSecured Flag indicating whether the connection is secured.
     */
    public DebugOnAgent(String ip, int port, String agentPath, String udid, String deviceType, boolean isSecured) {
        this.ip = ip;
        this.port = port;
        this.agentPath = agentPath;
        this.udid = udid;
        this.deviceType = deviceType;
        this.isSecured = isSecured;
    }

    /**
     * Starts the remote debugging session on the specified device and agent.
     */
    public void startDebug() throws Exception {

        // The flag turns true only after the monitor sees the forwarder alive, up to about a
        // second after run.
        if (isDebugging.get()) {
            _log.warn("the device: " + udid + "already under debugging");
            throw new RuntimeException("the device: " + udid + "already under debugging");
        }

        // deviceType must not be null here. Every type other than "ios" takes the Android path.
        if (deviceType.equalsIgnoreCase("ios")) {
            try {
                forwarder = new BaseForwarder(BaseForwarder.FORWARDER_NAME,
                        // usbmuxd socket
                        new AFUNIXSocketAddress(new File(BaseForwarder.USBMUXD_LOC)),
                        // device host machine
                        new InetSocketAddress(ip, port), udid, port, agentPath, isSecured, "ios");
            } catch (IOException e) {
                _log.warn("Failed to connect to device host machine", e);
                throw new RuntimeException("Failed to connect to device host machine", e);
            }
        } else {

            // The Android forwarder is bound to the local ADB server port and relays to the agent.
            forwarder = new BaseForwarder("mux", new InetSocketAddress(BaseForwarder.ADB_SERVER_PORT),
                    new InetSocketAddress(ip, port), udid, port, agentPath, isSecured, "android");
        }

        if (forwarder != null) {
            try {
                // If run fails, the forwarder is closed before rethrowing, and no monitor thread
                // has been started yet.
                forwarder.run();
                startMonitoring();
                PrintOuts.printConnectionSuccessMessage(udid);
            } catch (ConnectException e) {
                _log.error("Failed to connect to RDB daemon");
                forwarder.close();
                throw e;
            } catch (IOException e) {
                _log.warn(e);
                forwarder.close();
                throw e;
            }
        }
    }

    /**
    * Stops the remote debugging session on the device.
    * 
    * @throws Exception if there is an issue stopping the remote debugging session.
    */

    public void stopDebug() throws Exception {
        // The agent's iOS debug service is asked to stop first. If that fails it is only logged,
        // and the local forwarder is still closed.
        if ("ios".equalsIgnoreCase(deviceType)) {
            IosDevicesService iosDevicesService = AgentManagementClientFactory.createIosService(ip, port, 30 * 1000, isSecured);
            if (!iosDevicesService.stopIosDebugService()) {
                _log.error("could not close remote debug session");
            }
        }

        try {
            if (forwarder != null) {
                forwarder.close();
            }
        } catch (Exception e) {
            // This is reached only when close threw, so forwarder is non-null here.
            if (forwarder.getChannels().size() == 0) {
                _log.warn("remote debug failed to close forwarder, forwarder wasn't running", e);
            } else {
                _log.warn("remote debug failed to close forwarder", e);
            }
        }
    }

    /**
     * Starts a monitoring thread to check the status of the forwarder.
     */

    private void startMonitoring() {
        monitor = new Thread("ForwarderMonitor: " + udid) {
            @Override
            public void run() {
                try {
                    // Waits up to 10 × 100 ms, about one second, for the forwarder to come alive.
                    // If it never does, the flag stays false and the thread exits.
                    for (int i = 0; i < 10; i++) {
                        if ((forwarder != null) && (forwarder.isAlive())) {
                            setIsDebugging(true);
                            break;
                        }
                        SleepingBeauty.sleep(100);
                    }

                    while ((forwarder != null) && (forwarder.isAlive())) {
                        SleepingBeauty.sleep(1000);
                    }
                } finally {
                    // Clearing the flag on every exit path is what ends the monitoring loop in
                    // ConnectToServerCommand.
                    setIsDebugging(false);
                    _log.warn("ForwarderMonitor: " + udid + " exit");
                }
            }
        };

        monitor.start();
    }

    /**
     * Gets a description of the command for error reporting.
     *
     * @return Command description.
     */
    public String getFailureString() {
        return "Failed to start debugging on device with UDID: " + udid + " on Agent with IP : " + ip + " and port: "
                + port;
    }

    /**
     * Checks if the device is currently in a debugging session.
     *
     * @return True if the device is in a debugging session, false otherwise.
     */
    public boolean isDebugging() {
        return isDebugging.get();
    }

    /**
     * Sets the status of the device's debugging session.
     *
     * @param isDebugging True if the device is in a debugging session, false otherwise.
     */
    private void setIsDebugging(boolean isDebugging) {
        this.isDebugging.set(isDebugging);
    }
}
