/*
 * Builds a CloudServerCom from the server and credentials and prints the project names it returns,
 * one per line. parseParamas fills unset values from storage or the console only after parsing, so
 * command-line values win over stored ones.
 */
package cli;

import utils.CloudServerCom;

/**
 * Lists the user's projects on the cloud server.
 */
public class ProjectsListCommand extends CloudServerCommand {

    @Override
    public void act() throws Exception {
        CloudServerCom cloudServerCom = new CloudServerCom(ip, port, userName, password, null, secured);
        for (String project : cloudServerCom.getProjects()) {
            System.out.println(project);
        }
    }

    @Override
    public String getFailureString() {
        // Built from the fields when asked, so the message shows the filled-in IP and port, or -1
        // as the port when none was given or stored.
        return "Failed to list the projects of server with IP: " + ip + " and port: " + port;
    }

    @Override
    public String getOperationString() {
        return "listing the projects";
    }

    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.PROJECTS_LIST.toString(), this);
        commander.parse(getArgs());
        // May block on console prompts for a missing user name or password.
        fillFromStoredData();
    }

    @Override
    public void validateParamas() {
        validateIpAndPort(ip, port);
        validateNullOrEmpty(userName, "User Name is empty");
        validateNullOrEmpty(password, "Password is empty");
    }

    public static void printHelp() {
        PrintOuts.printCommandHelp(COMMANDS.PROJECTS_LIST + " [-ip <ip>] [-port <port>] [-username <user name>] [-password <password>]",
                "Lists the user's projects on the cloud server",
                "ip", "Cloud server IP", "cloud server ip",
                "port", "Port", "port",
                "username", "User name", "user name",
                "password", "Password", "password");
    }
}
