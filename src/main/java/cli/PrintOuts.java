package cli;

import java.util.concurrent.TimeoutException;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

public class PrintOuts {
    private static Logger _log = Logger.getLogger(PrintOuts.class);

    /**
     * Prints information about a parameter exception caught during command processing.
     *
     * @param cmd The Command instance that encountered the exception.
     * @param pe  The parameter exception instance.
     */
    public static void printParameterException(Command cmd, Exception pe) {
        // The status lines go to standard output and the exception message to standard error.
        System.out.println("-- Error: " + cmd.getFailureString());
        System.out.println("\t" + Command.Status.ERR_INVALID_PARAMETER);
        System.err.println("\t" + pe.getMessage());
        _log.warn(pe);
    }

    /**
     * Prints information about a TimeoutException caught during command processing.
     *
     * @param cmd The Command instance that encountered the exception.
     * @param te  The TimeoutException instance.
     */
    public static void printTimeOutException(Command cmd, TimeoutException te) {
        System.out.println("-- Error: " + cmd.getFailureString());
        System.out.println("\t" + Command.Status.ERR_TIMEOUT);
        System.err.println("\t" + te.getMessage());
        _log.warn(te);
    }

    /**
     * Prints information about a general Exception caught during command processing.
     *
     * @param cmd The Command instance that encountered the exception.
     * @param e   The Exception instance.
     */
    public static void printException(Command cmd, Exception e) {
        System.out.println("-- Error: " + cmd.getFailureString());
        System.out.println("\t" + Command.Status.ERR_OPERATION_FAILED);
        System.err.println("\t" + e.getMessage());
        // Only general failures print a stack trace; parameter and timeout errors print just the
        // message.
        e.printStackTrace(System.err);
        _log.warn(cmd.getFailureString(), e);
    }

    /**
     * Prints a success message indicating that the remote debugging connection with a device is established.
     *
     * @param udid The device's unique identifier.
     */
    public static void printConnectionSuccessMessage(String udid) {
        System.out.println("Established Remote Debugging Connection with Device " + udid);
    }

    /**
     * Prints help information for the command-line interface (CLI) by aggregating help messages from different commands.
     */
    public static void printHelp() {
        // The sections print in this fixed order, starting with the header.
        printHeader();
        HelpCommand.printHelpHelp();
        VersionCommand.printHelpVersion();
        ConnectToServerCommand.printHelp();
        ProjectsListCommand.printHelp();
        RepairCommand.printHelp();
        LogsPathCommand.printHelp();
        SetCredentialsCommand.printHelp();
        StoreCommand.printHelp();
        CleanAllStoredDataCommand.printHelp();
        StatusCommand.printHelp();
    }

    /**
     * Prints the help of a command.
     *
     * @param usage       The command's usage line.
     * @param description What the command does.
     * @param options     The command's options, in threes: name, description and argument name.
     */
    static void printCommandHelp(String usage, String description, String... options) {
        System.out.println();
        Options commandOptions = new Options();
        // options is read in groups of three: name, description, argument name. A length that is
        // not a multiple of three throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < options.length; i += 3) {
            // Every option built here is declared to take an argument, so flags without a value
            // cannot be described with this method.
            commandOptions.addOption(Option.builder(options[i]).desc(options[i + 1]).hasArg().argName(options[i + 2]).build());
        }
        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(180);
        formatter.printHelp(usage, description, commandOptions, "");
    }

    /**
     * Prints the header for the help information, including the CLI version.
     */
    private static void printHeader() {
        System.out.println();
        System.out.println("------ seetest-remote-debugging-cli " + Cli.VERSION + " ------");
        System.out.println();
    }
}
