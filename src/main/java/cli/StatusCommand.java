/*
 * Asks InterProcessForwarder.validateDaemonStatus about the daemon; the success line is printed
 * only if that call returns, and any exception it throws goes up to Cli, which maps it to an exit
 * status. No parameters are defined.
 */
package cli;

import forwarder.InterProcessForwarder;

public class StatusCommand extends Command {

    @Override
    public void act() throws Exception {
        InterProcessForwarder.validateDaemonStatus();
        System.out.println("The remote debugging daemon is running.");
    }

    @Override
    public String getFailureString() {
        return "Failed to get the status of the remote debugging daemon";
    }

    @Override
    public String getOperationString() {
        return "checking the remote debugging daemon";
    }

    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.STATUS.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParamas() {
    }

    public static void printHelp() {
        PrintOuts.printCommandHelp(COMMANDS.STATUS.toString(), "Says whether the remote debugging daemon runs");
    }
}
