package cli;

import com.beust.jcommander.Parameter;

import utils.Configuration;
import utils.Utils;

/**
 * A command that talks to the cloud server: the server and the user's credentials come from the command
 * line, else from the stored values; credentials still missing are asked on the console.
 */
public abstract class CloudServerCommand extends Command {

    @Parameter(names = "-ip", description = "IP of server machine", required = false)
    public String ip = null;

    @Parameter(names = "-port", description = "Port", required = false)
    public int port = -1;

    @Parameter(names = "-username", description = "User name", required = false)
    public String userName = null;

    @Parameter(names = "-password", description = "Password", required = false)
    public String password = null;

    @Parameter(names = "-project", description = "Project Name", required = false)
    public String projectname = null;

    /**
     * Fills what the command line did not give from the stored values, and asks for missing credentials.
     */
    protected void fillFromStoredData() {
        if (userName == null || userName.isEmpty()) {
            userName =  Configuration.getInstance().getUserName();
        }

        if (userName == null || userName.isEmpty()) {
            System.out.println("UserName:");
            userName = Utils.readUserNameFromConsole();
            validateNullOrEmpty(userName, "User name is empty");
        }

        if (password == null || password.isEmpty()) {
            password =  Configuration.getInstance().getPassword();
        }

        if (password == null || password.isEmpty()) {
            System.out.println("Password:");
            password = String.valueOf(Utils.readPasswordFromConsole());
            validateNullOrEmpty(password, "Password is empty");
        }

        if (ip == null || ip.isEmpty()) {
            ip =  Configuration.getInstance().getServerIp();
        }

        if (port == -1) {
            String portAsString = Configuration.getInstance().getServerPort();
            if (portAsString != null && !portAsString.isEmpty()) {
                try {
                    port = Integer.parseInt(portAsString);
                } catch (NumberFormatException nfe) {
                    throw new RuntimeException("Failed to parse stored port", nfe);
                }
            }
        }

        if (projectname == null || projectname.isEmpty()) {
            projectname =  Configuration.getInstance().getProjectName();
        }
    }
}
