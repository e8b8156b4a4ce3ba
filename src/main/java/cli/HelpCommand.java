/*
 * Prints the usage of the whole CLI through PrintOuts.printHelp; registering under the help word
 * lets commander accept that word, and no further parameters are defined.
 */
package cli;

public class HelpCommand extends Command {

    @Override
    public void act() {
        PrintOuts.printHelp();
    }

    @Override
    public String getFailureString() {
        return "Failed to print the help";
    }

    @Override
    public String getOperationString() {
        return "printing the help";
    }

    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.HELP.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParamas() {
    }

    public static void printHelpHelp() {
        PrintOuts.printCommandHelp(COMMANDS.HELP.toString(), "Prints the help of every command");
    }
}
