/*
 * Calls IosForwarderHandler.loadUsbmuxd and reports where the usbmuxd socket is; a false result
 * becomes a RuntimeException, which Cli reports with ERR_OPERATION_FAILED. The command defines no
 * parameters.
 */
package cli;

import daemon.ios.forwarder.IosForwarderHandler;
import forwarder.BaseForwarder;

/**
 * Puts the usbmuxd socket back after an interrupted iOS remote debugging session.
 */
public class RepairCommand extends Command {

    @Override
    public void act() {
        if (!IosForwarderHandler.loadUsbmuxd()) {
            throw new RuntimeException("Could not put the usbmuxd socket back at " + BaseForwarder.USBMUXD_LOC);
        }
        // Printed only when loadUsbmuxd returned true; BaseForwarder.USBMUXD_LOC is the path in
        // both messages.
        System.out.println("The usbmuxd socket is at " + BaseForwarder.USBMUXD_LOC);
    }

    @Override
    public String getFailureString() {
        return "Failed to repair usbmuxd";
    }

    @Override
    public String getOperationString() {
        return "repairing usbmuxd";
    }

    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.REPAIR.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParamas() {
    }

    public static void printHelp() {
        PrintOuts.printCommandHelp(COMMANDS.REPAIR.toString(), "Puts the usbmuxd socket back after an interrupted iOS remote debugging session");
    }
}
