/*
 * Connects to a cloud server, looks up the device by udid, requires it to be reserved for the user
 * and online, chooses an agent address to use, then starts a DebugOnAgent forwarder and blocks
 * while debugging lasts. Command.performCommand calls parseParamas, then validateParamas, then
 * act, then onFinish. The service field is written by isValidIPAndPort and read later by
 * validateAdbVersion, so the ADB check talks to the agent endpoint probed last. onFinish is
 * reached from performCommand's finally block and also from a JVM shutdown hook, so it can run
 * twice.
 */
package cli;

import com.beust.jcommander.Parameter;
import com.experitest.cloudagent.api.AgentManagementClientFactory;
import com.experitest.cloudagent.api.AgentManagementService;
import com.experitest.cloudserver.api.CloudServerDeviceInfo;

import daemon.android.ADB32ProtocolParser;
import daemon.android.ARDevice;

import java.util.Optional;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

import utils.CloudServerCom;
import utils.OSDetector;
import utils.SleepingBeauty;
import utils.Utils;

/**
 * The ConnectToServerCommand class represents a command to connect to a cloud server
 * and start remote debugging on a specified device. It includes various parameters
 * such as device UDID, server IP and port, and security settings.
 * Inherits from the Command class and implements specific logic for executing the
 * connection to the server and initiating remote debugging.
 *
 */
public class ConnectToServerCommand extends CloudServerCommand {
    private static Logger _log = Logger.getLogger(ConnectToServerCommand.class);


    /**
     * Client created by the most recent isValidIPAndPort call; validateAdbVersion reuses it to ask
     * the agent for its ADB version.
     */
    private AgentManagementService service = null;

    /**
     * Marked required, so JCommander rejects a connect command without -udid before validateUdid
     * runs.
     */
    @Parameter(names = "-udid", description = "The UDID of the device", required = true)
    public String udid = null;

    @Parameter(names = "-agentPath", description = "Agent Path", required = false)
    public String agentPath = null;

    /**
     * Created in act only after every check passes, so onFinish finds it null when act fails
     * earlier.
     */
    private DebugOnAgent debugOnAgent = null;

    @Override
    public void act() throws Exception {
        CloudServerCom cloudServerCom = new CloudServerCom(ip, port, userName, password, projectname, secured);
        // initiating connection to server
        cloudServerCom.initConnectionToServer();
        Optional<CloudServerDeviceInfo> cloudServerDeviceInfo = cloudServerCom.getCloudServerDeviceInfo(udid);

        validation(cloudServerCom, cloudServerDeviceInfo);

        String agentIP = cloudServerDeviceInfo.get().getAgentInternalHost();
        int agentPort;
        // if agentPath is provided, don't bother using agent ip & port
        if (agentPath != null) {
            // With an agent path, the cloud server's ip and port are used for the agent as well,
            // and neither endpoint is probed.
            agentPort = port;
            agentIP = ip;
        } else {
            // The internal endpoint is tried first; only if its getVersion probe fails are the
            // external host and port tried.
            agentPort = getAgentPort(cloudServerDeviceInfo, true);
            if (!isValidIPAndPort(agentIP, agentPort)) {
                // fall back to the agent's external host and port
                agentIP = cloudServerDeviceInfo.get().getAgentHost();
                agentPort = getAgentPort(cloudServerDeviceInfo, false);
                if (agentPath == null && !isValidIPAndPort(agentIP, agentPort)) {
                    throw new RuntimeException("Invalid IP and port");
                }
            }
        }

        String deviceType = cloudServerDeviceInfo.get().getDeviceType();

        // An ADB version mismatch or lookup failure is only logged, so Android debugging still
        // proceeds.
        if ("android".equalsIgnoreCase(deviceType)) {
            try {
                validateAdbVersion();
            } catch (Exception e) {
                _log.warn("Failed to validatee adb version", e);
            }
        } else if ("ios".equalsIgnoreCase(deviceType)) {
            // iOS needs a macOS host; device types other than android and ios skip both checks.
            if (!OSDetector.isOsx()) {
                _log.error("(iOS remote debugging is only supported on Mac machine");
                throw new RuntimeException("iOS remote debugging is only supported on Mac machine");
            }
        }

        boolean isSecured = cloudServerDeviceInfo.get().isSecured();
        debugOnAgent = new DebugOnAgent(agentIP, agentPort, agentPath, udid, deviceType, isSecured);
        debugOnAgent.startDebug();
        // Registered after startDebug so that exiting the JVM, for example on Ctrl+C, still stops
        // the forwarder.
        addShutDownHook();
        // Blocks the calling thread; with -timeout set, Command.actWithTimeout stops waiting and
        // cancels the task when the limit passes.
        monitorStatusReservationAndDebugging(cloudServerCom);
    }

    private boolean isValidIPAndPort(String agentIP, int agentPort) {
        // Passes 30 * 1000, that is 30000, as the timeout, together with the -secure flag.
        service = AgentManagementClientFactory.create(agentIP,
                agentPort, 30 * 1000, secured);

        try {
            // Any exception from the version call counts as an unreachable endpoint; none escapes
            // this method.
            service.getVersion();
            return true;
        } catch (Exception e) {
            _log.warn("Invalid ip and port");
            return false;
        }
    }

    private void validateAdbVersion() {
        String localVersion = new ADB32ProtocolParser(Utils.getAdbPath()).getOfficialFullVersion();
        String remoteVersion = ARDevice.getRemoteAdbVersion(service);

        // Plain string equality, so versions that differ only in a build suffix still fail.
        if (!remoteVersion.equals(localVersion)) {
            String txt = "Mismatch ADB versions. Local machine ADB [%s], remote machine ADB [%s]";
            String msg = String.format(txt, localVersion, remoteVersion);
            throw new RuntimeException(msg);
        }
    }

    private void addShutDownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread("seetest-remote-debugging-cli app-shutdown-hook") {
            @Override
            public void run() {
                try {
                    // Exceptions are logged because a shutdown hook has nowhere to rethrow them.
                    onFinish();
                } catch (Exception e) {
                    _log.error(e);
                }
            }
        });
    }

    // Checks debugging every second; every 15 seconds also checks reservation and online status
    private void monitorStatusReservationAndDebugging(CloudServerCom cloudServerCom) {
        // The inner loop checks isDebugging once a second, up to 15 times, so the cloud server is
        // queried at most about every 15 seconds. Example: if debugging stops at second 7, the
        // inner loop breaks, the outer condition is false and the method returns. If debugging
        // never began, the first check breaks after 1 second.
        do {
            for (int i = 0; i < 15; i++) {
                SleepingBeauty.sleep(1000);
                if (!debugOnAgent.isDebugging()) {
                    break;
                }
            }
        } while (debugOnAgent.isDebugging() && cloudServerCom.isReservedForUserFromCloudAndStatusIsOnLine(udid));
    }


    private int getAgentPort(Optional<CloudServerDeviceInfo> cloudServerDeviceInfo, boolean internal) {
        int agentPort = 0;
        try {
            // internal picks getAgentInternalPort, otherwise getAgentPort; an empty, null or
            // non-numeric value throws.
            String port = internal ? cloudServerDeviceInfo.get().getAgentInternalPort()
                    : cloudServerDeviceInfo.get().getAgentPort();
            agentPort = Integer.parseInt(port);
        } catch (NumberFormatException nfe) {
            _log.warn("Failed to parse agent port: " + cloudServerDeviceInfo.get().getAgentPort(), nfe);
            throw new RuntimeException("Failed to parse agent port: " + cloudServerDeviceInfo.get().getAgentPort(), nfe);
        }

        return agentPort;
    }

    /**
     * Checks run in order: device present, reserved for this user, online; the first failure
     * throws, so the Optional is never empty when act continues.
     */
    private void validation(CloudServerCom cloudServerCom, Optional<CloudServerDeviceInfo> cloudServerDeviceInfo) {
        if (!cloudServerDeviceInfo.isPresent()) {
            _log.warn("Failed to find device with udid: " + udid);
            throw new RuntimeException("Failed to find device with udid: " + udid);
        }
        if (!cloudServerCom.isReservedForMe(cloudServerDeviceInfo.get())) {
            _log.warn("The device: " + udid + " is not reserve for the user: " + userName);
            throw new RuntimeException("Device " + udid + " is not reserve for the user: " + userName);
        }

        if (!CloudServerCom.isStatusOnLine(cloudServerDeviceInfo.get())) {
            _log.warn("The device: " + udid + " is not online");
            throw new RuntimeException("Device " + udid + " is not online");
        }
    }

    @Override
    public void onFinish() throws Exception {
        if (debugOnAgent != null) {
            debugOnAgent.stopDebug();
        }
    }

    @Override
    public String getFailureString() {
        return "Failed to connect to server with IP: " + ip + " and port: " + port;
    }

    @Override
    public String getOperationString() {
        return "connecting to server and remote debugging";
    }

    @Override
    public void parseParamas() {
        // Registers this object as the connect subcommand, so arguments that start with connect
        // fill its annotated fields, including the ones it inherits.
        commander.addCommand(COMMANDS.CONNECT_TO_SERVER.toString(), this);
        commander.parse(getArgs());

        fillFromStoredData();
    }

    @Override
    public void validateParamas() {
        // Port -1 raises "Port is empty"; validateIpAndPort checks the port again and also rejects
        // a null ip through the InetSocketAddress constructor.
        checkPort(port);
        validateIpAndPort(ip, port);
        validateUdid(udid);
        validateNullOrEmpty(userName, "User Name is empty");
        validateNullOrEmpty(password, "Password is empty");
    }

    /**
     * Prints help information for the ConnectToServerCommand, including details
     * on available options and how to use the command.
     */
    public static void printHelp() {
        System.out.println();

        // OptionBuilder keeps its settings in static state that create consumes and resets, so
        // each group of calls must end with create before the next group starts.
        Options options = new Options();

        OptionBuilder.withDescription("Cloud server IP");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("cloud server ip");
        options.addOption(OptionBuilder.create("ip"));

        OptionBuilder.withDescription("Port");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("port");
        options.addOption(OptionBuilder.create("port"));

        OptionBuilder.withDescription("Device UDID");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("device udid ");
        options.addOption(OptionBuilder.create("udid"));

        OptionBuilder.withDescription("Project Name");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("project name");
        options.addOption(OptionBuilder.create("project"));


        // Added without hasArg, so the help shows it as a flag that takes no value.
        OptionBuilder.withDescription("Secure");
        options.addOption(OptionBuilder.create("secure"));


        OptionBuilder.withDescription("Trust Store Path");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("path to trust store");
        options.addOption(OptionBuilder.create("trustStorePath"));


        OptionBuilder.withDescription("Timeout in sec");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("timeout in sec");
        options.addOption(OptionBuilder.create("timeout"));

        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));

        HelpFormatter formatter = new HelpFormatter();
        // Lines of help text wrap at 180 characters.
        formatter.setWidth(180);
        formatter.printHelp(COMMANDS.CONNECT_TO_SERVER + " " + "-udid <device udid> [-ip <ip>] [-port <port>] [-project <project name>]" + " "
                        + "[-secure] [-trustStorePath <path to trust store>] [-verbose] [-timeout <timeout in sec>]",
                "Connecting to cloud server and Starting remote debugging", options, "");
    }
}
