/*
 * Takes the user name and password from the command line, asks on the console for any not given,
 * checks neither is empty and writes both to Configuration under the StoredData user name and
 * password keys. Prompting happens in parseParamas, so validateParamas sees the final values.
 */
package cli;

import com.beust.jcommander.Parameter;

import utils.Configuration;
import utils.Utils;

/**
 * Stores the user's credentials, which the commands that talk to the cloud server use when not given.
 */
public class SetCredentialsCommand extends Command {

    @Parameter(names = "-username", description = "User name", required = false)
    public String userName = null;

    @Parameter(names = "-password", description = "Password", required = false)
    public String password = null;

    @Override
    public void act() {
        Configuration.getInstance().store(StoredData.USER_NAME.toString(), userName);
        Configuration.getInstance().store(StoredData.USER_PASSWORD.toString(), password);
        // Only the user name is printed; the password is never echoed.
        System.out.println("Credentials stored for user " + userName);
    }

    @Override
    public String getFailureString() {
        return "Failed to store the credentials";
    }

    @Override
    public String getOperationString() {
        return "storing the credentials";
    }

    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.SET_CREDENTIALS.toString(), this);
        commander.parse(getArgs());

        // An empty value counts as missing, just as null does, and leads to the prompt.
        if (userName == null || userName.isEmpty()) {
            System.out.println("UserName:");
            userName = Utils.readUserNameFromConsole();
        }
        if (password == null || password.isEmpty()) {
            System.out.println("Password:");
            // The console answer is not checked here; an empty one reaches validateParamas and
            // fails there with "Password is empty".
            password = String.valueOf(Utils.readPasswordFromConsole());
        }
    }

    @Override
    public void validateParamas() {
        validateNullOrEmpty(userName, "User name is empty");
        validateNullOrEmpty(password, "Password is empty");
    }

    public static void printHelp() {
        PrintOuts.printCommandHelp(COMMANDS.SET_CREDENTIALS + " [-username <user name>] [-password <password>]",
                "Stores the credentials (asked on the console when not given)",
                "username", "User name", "user name",
                "password", "Password", "password");
    }
}
