/*
 * Sets up logging, builds the Command its first argument names and runs it with all the arguments,
 * then exits with a status code chosen from the exception it threw, if any. With no arguments it
 * prints the general help and returns without calling System.exit.
 */
package cli;

import com.beust.jcommander.ParameterException;

import java.util.concurrent.TimeoutException;

import utils.Configuration;
import utils.Utils;

/**
 * The start of the seetest-remote-debugging CLI: runs the command its first argument names.
 */
public class Cli {

    public static final String VERSION = "1.0";

    public static void main(String[] args) {
        Utils.initLogger(Configuration.getInstance().getLogPath(), false);
        if (args.length == 0) {
            PrintOuts.printHelp();
            return;
        }
        Command command = Command.create(args[0]);
        Command.Status status = Command.Status.SUCCESS;
        try {
            command.performCommand(args);
        } catch (ParameterException | IllegalArgumentException e) {
            PrintOuts.printParameterException(command, e);
            // UnSupportedCommand fails with InvalidParameterException, which is an
            // IllegalArgumentException, so an unknown command word lands here and gets
            // ERR_INVALID_COMMAND.
            status = command instanceof UnSupportedCommand ? Command.Status.ERR_INVALID_COMMAND : Command.Status.ERR_INVALID_PARAMETER;
        } catch (TimeoutException e) {
            PrintOuts.printTimeOutException(command, e);
            status = Command.Status.ERR_TIMEOUT;
        } catch (Exception e) {
            PrintOuts.printException(command, e);
            status = Command.Status.ERR_OPERATION_FAILED;
        }
        System.exit(status.getCode());
    }
}
