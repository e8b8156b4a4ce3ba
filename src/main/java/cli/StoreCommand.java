/*
 * Writes the given IP, port and project name to Configuration under their StoredData keys, leaving
 * any value not given as it was stored. validateParamas refuses a call with none of the three and
 * checks a given port through checkPort.
 */
package cli;

import com.beust.jcommander.Parameter;

import java.security.InvalidParameterException;

import utils.Configuration;

/**
 * Stores the cloud server and the project, which the commands that talk to the cloud server use when not given.
 */
public class StoreCommand extends Command {

    @Parameter(names = "-ip", description = "IP of server machine", required = false)
    public String ip = null;

    /**
     * An Integer, unlike the int -1 in CloudServerCommand, so null marks an absent port without
     * reserving a number.
     */
    @Parameter(names = "-port", description = "Port", required = false)
    public Integer port = null;

    @Parameter(names = "-project", description = "Project Name", required = false)
    public String projectname = null;

    @Override
    public void act() {
        // Each value is written only when given, so "-port 8090" alone changes the stored port and
        // keeps the stored IP and project.
        if (ip != null) {
            Configuration.getInstance().store(StoredData.SERVER_IP.toString(), ip);
        }
        if (port != null) {
            // Stored as a decimal string, e.g. -port 8090 becomes "8090".
            Configuration.getInstance().store(StoredData.SEEVER_PORT.toString(), String.valueOf(port));
        }
        if (projectname != null) {
            Configuration.getInstance().store(StoredData.PROJECT_NAME.toString(), projectname);
        }
        System.out.println("Stored.");
    }

    @Override
    public String getFailureString() {
        return "Failed to store the values";
    }

    @Override
    public String getOperationString() {
        return "storing the values";
    }

    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.STORE.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParamas() {
        // InvalidParameterException extends IllegalArgumentException, so Cli reports this with
        // ERR_INVALID_PARAMETER.
        if (ip == null && port == null && projectname == null) {
            throw new InvalidParameterException("Nothing to store: give -ip, -port or -project");
        }
        if (port != null) {
            checkPort(port);
        }
    }

    public static void printHelp() {
        PrintOuts.printCommandHelp(COMMANDS.STORE + " [-ip <ip>] [-port <port>] [-project <project name>]",
                "Stores the cloud server's IP and port and the project name, used when a command does not give them",
                "ip", "Cloud server IP", "cloud server ip",
                "port", "Port", "port",
                "project", "Project Name", "project name");
    }
}
