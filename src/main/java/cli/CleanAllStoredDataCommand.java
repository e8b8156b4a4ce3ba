/*
 * Removes every value kept under a StoredData key from Configuration, so the cloud server commands
 * fall back to the command line and the console again, then confirms on the console; it defines no
 * parameters.
 */
package cli;

import utils.Configuration;

public class CleanAllStoredDataCommand extends Command {

    @Override
    public void act() {
        // The key is each constant's toString, the same key the store commands write with.
        for (StoredData data : StoredData.values()) {
            Configuration.getInstance().remove(data.toString());
        }
        System.out.println("All stored data removed.");
    }

    @Override
    public String getFailureString() {
        return "Failed to remove the stored data";
    }

    @Override
    public String getOperationString() {
        return "removing the stored data";
    }

    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.CLEAN_STORED_DATA.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParamas() {
    }

    public static void printHelp() {
        PrintOuts.printCommandHelp(COMMANDS.CLEAN_STORED_DATA.toString(), "Removes the stored credentials, server and project");
    }
}
