/*
 * An immutable Serializable value: the private constructor is reached only through four factories,
 * each fixing one Command and otherwise taking the same six fields, and every field is final with
 * a plain getter. A START, STOP, HEARTBEAT or TEST message therefore differs only in what
 * getCommand returns.
 */
package daemon;

import java.io.Serializable;

/**
 * What the CLI's InterProcessForwarder sends the daemon: start, stop or heartbeat of a device's forwarding,
 * or a test that the daemon answers with the same object.
 */
public class DaemonData implements Serializable {

    /**
     * Fixed at 1 so that an object written by one process and read by the other is accepted while
     * the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum Command {
        START, STOP, HEARTBEAT, TEST
    }

    private final Command command;
    private final String host;
    private final int port;
    private final String path;
    private final boolean secured;
    private final String id;
    private final String deviceType;

    /**
     * Private, so the Command is always set together with the fields, through the factory that
     * names it.
     */
    private DaemonData(Command command, String host, int port, String path, boolean secured, String id, String deviceType) {
        this.command = command;
        this.host = host;
        this.port = port;
        this.path = path;
        this.secured = secured;
        this.id = id;
        this.deviceType = deviceType;
    }

    /**
     * The factories take their arguments in the constructor's order and add only the Command, so
     * callers must keep host, port and path in that order.
     */
    public static DaemonData createStartCommand(String host, int port, String path, boolean secured, String id, String deviceType) {
        return new DaemonData(Command.START, host, port, path, secured, id, deviceType);
    }

    public static DaemonData createStopCommand(String host, int port, String path, boolean secured, String id, String deviceType) {
        return new DaemonData(Command.STOP, host, port, path, secured, id, deviceType);
    }

    public static DaemonData createHeartbeatCommand(String host, int port, String path, boolean secured, String id, String deviceType) {
        return new DaemonData(Command.HEARTBEAT, host, port, path, secured, id, deviceType);
    }

    public static DaemonData createTestCommand(String host, int port, String path, boolean secured, String id, String deviceType) {
        return new DaemonData(Command.TEST, host, port, path, secured, id, deviceType);
    }

    public Command getCommand() {
        return command;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public boolean isSecured() {
        return secured;
    }

    public String getId() {
        return id;
    }

    public String getDeviceType() {
        return deviceType;
    }
}
