/*
 * Stands for an unknown command word: it parses and validates nothing, and act throws
 * InvalidParameterException naming that word, args[0], which Cli reports as ERR_INVALID_COMMAND.
 */
package cli;

import java.security.InvalidParameterException;

public class UnSupportedCommand extends Command {

    @Override
    public void act() {
        throw new InvalidParameterException(Status.ERR_INVALID_COMMAND + " " + getArgs()[0]);
    }

    @Override
    public String getFailureString() {
        return "Unknown command: " + getArgs()[0];
    }

    @Override
    public String getOperationString() {
        return "an unknown command";
    }

    @Override
    public void parseParamas() {
    }

    @Override
    public void validateParamas() {
    }
}
