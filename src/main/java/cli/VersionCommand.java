/*
 * Prints the CLI name followed by Cli.VERSION, for example "seetest-remote-debugging-cli 1.0";
 * registering under the version word lets commander accept it, and no other parameters are
 * defined.
 */
package cli;

public class VersionCommand extends Command {

    @Override
    public void act() {
        System.out.println("seetest-remote-debugging-cli " + Cli.VERSION);
    }

    @Override
    public String getFailureString() {
        return "Failed to print the version";
    }

    @Override
    public String getOperationString() {
        return "printing the version";
    }

    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.VERSION.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParamas() {
    }

    public static void printHelpVersion() {
        PrintOuts.printCommandHelp(COMMANDS.VERSION.toString(), "Prints the name and version of the CLI");
    }
}
