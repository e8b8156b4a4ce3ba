/*
 * Prints the log file path from Configuration, the same path Cli.main hands to Utils.initLogger
 * before any command runs; it defines no parameters.
 */
package cli;

import utils.Configuration;

public class LogsPathCommand extends Command {

    @Override
    public void act() {
        System.out.println(Configuration.getInstance().getLogPath());
    }

    @Override
    public String getFailureString() {
        return "Failed to print the log file's path";
    }

    @Override
    public String getOperationString() {
        return "printing the log file's path";
    }

    @Override
    public void parseParamas() {
        // Registering under the log path word first lets commander accept it as the first
        // argument.
        commander.addCommand(COMMANDS.LOG_PATH.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParamas() {
    }

    public static void printHelp() {
        PrintOuts.printCommandHelp(COMMANDS.LOG_PATH.toString(), "Prints the path of the log file");
    }
}
