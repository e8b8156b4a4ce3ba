package cli;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;

import java.net.InetSocketAddress;
import java.security.InvalidParameterException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

import utils.AppPropConst;
import utils.Configuration;
import utils.Utils;

/**
 * This abstract class serves as the foundation for all concrete command classes within the framework.
 * It encapsulates the general structure and behavior of a command, including parsing parameters, 
 * executing the action, handling timeouts, and post-execution cleanup.
 * Concrete command implementations should extend this class and provide specific
 * implementations for key abstract methods such as parameter parsing, validation, 
 * action execution, and description handling.
 */
public abstract class Command {

    // Logger for class-level logging
    private static Logger _log = Logger.getLogger(Command.class);

    // Command line parser instance
    JCommander commander = new JCommander();

    // Verbosity flag
    @Parameter(names = "-v", description = "Verbose")
    boolean verbose = false;

    // Timeout value for command execution
    @Parameter(names = "-timeout", description = "timeoutInSec")
    long timeout = 0;

    // Security flag for connection security
    @Parameter(names = "-secure", description = "Secure Connection", required = false)
    public boolean secured = false;

    // Path to the trust store for secure connections
    @Parameter(names = "-trustStorePath", description = "Trust Store Path", required = false)
    public String trustStorePath = null;

    /**
     * An enum representing different statuses of command execution.
     */
    public enum Status {
        // Success status
        SUCCESS(0, "done."),

        // Various error statuses
        ERR_INVALID_COMMAND(-10, "Error: invalid command."),
        ERR_INVALID_PARAMETER(-11, "Error: invalid parameter."),
        ERR_TIMEOUT(-12, "Error: operation timeout."),
        ERR_OPERATION_FAILED(-100, "Error: operation failed.");

        private final int mValue;
        private final String mDesc;

        Status(int value, String desc) {
            mValue = value;
            mDesc = desc;
        }

        public final int getCode() {
            return mValue;
        }

        public final String getDescription() {
            return mDesc;
        }

        @Override
        public String toString() {
            return mDesc;
        }

        /**
         * An unknown code maps to ERR_INVALID_COMMAND rather than null, so it cannot be told apart
         * from a real -10.
         */
        public static Status find(int errorCode) {
            for (Status s : Status.values()) {
                if (s.getCode() == errorCode) {
                    return s;
                }
            }
            return ERR_INVALID_COMMAND;
        }
    }

    /**
     * An enum representing different commands supported by the CLI app.
     */
    public enum COMMANDS {
        // Various CLI commands
        VERSION("version"),
        HELP("help"),
        CONNECT_TO_SERVER("connect"),
        PROJECTS_LIST("projects"),
        REPAIR("repair"),
        LOG_PATH("log"),
        SET_CREDENTIALS("credentials"),
        STORE("store"),
        CLEAN_STORED_DATA("clean"),
        STATUS("status"),
        NOT_SUPPORTED("not_supported");

        private final String mDesc;

        COMMANDS(String desc) {
            mDesc = desc;
        }

        public final String getDescription() {
            return mDesc;
        }

        @Override
        public String toString() {
            return mDesc;
        }

        /**
         * The match ignores case, so "Connect" and "CONNECT" both work. A null or unknown word
         * yields NOT_SUPPORTED, never null.
         */
        public static COMMANDS find(String description) {
            for (COMMANDS cmd : COMMANDS.values()) {
                if (cmd.getDescription().equalsIgnoreCase(description)) {
                    return cmd;
                }
            }
            return NOT_SUPPORTED;
        }
    }

    /**
     * An enum representing different types of stored data.
     */
    public enum StoredData {
        // Various stored data types
        USER_NAME(AppPropConst.USER_NAME.toString()),
        /**
         * Each constant's text is the key of the AppPropConst entry with the same name.
         */
        USER_PASSWORD(AppPropConst.USER_PASSWORD.toString()),
        SERVER_IP(AppPropConst.SERVER_IP.toString()),
        SEEVER_PORT(AppPropConst.SEEVER_PORT.toString()),
        PROJECT_NAME(AppPropConst.PROJECT_NAME.toString());

        private final String data;

        StoredData(String sdata) {
            this.data = sdata;
        }

        @Override
        public String toString() {
            return data;
        }
    }

    /**
     * Performs the command and handles the overall flow, including parsing parameters,
     * validating them, executing the action, handling timeouts, and performing cleanup.
     *
     * @param args Command-line arguments
     * @throws Exception If an exception occurs during command execution
     */
    final void performCommand(String[] args) throws Exception {

        // The arguments must be stored before parseParamas, because subclasses read them back
        // through getArgs.
        setArgs(args);
        parseParamas();

        // The -v flag is known only after parsing, so the logger is set up again here and not
        // before.
        if (verbose) {
            Utils.initLogger(Configuration.getInstance().getLogPath(), true);
        }

        // Validation runs outside the try block, so a rejected parameter skips both the "Finished"
        // log and onFinish.
        validateParamas();
        _log.info("Started " + getOperationString());
        try {
            // The trust store is loaded only when -secure and -trustStorePath are both given; a
            // path without -secure is ignored.
            if (secured && trustStorePath != null) {
                Utils.loadTrustStore(trustStorePath);
            }
            // A positive timeout runs act on a worker thread. Zero runs it on this thread with no
            // limit. A negative value makes validateTimeout throw inside the try, so onFinish
            // still runs.
            if (timeout > 0) {
                actWithTimeout();
            } else {
                validateTimeout(timeout);
                act();
            }
        } finally {
            // This runs after success, failure or timeout, so cleanup happens whenever act or the
            // trust store load was reached.
            _log.info("Finished " + getOperationString());
            onFinish();
        }
    }

    // Command line arguments
    private String[] args = null;

    /**
     * Abstract method to be implemented by concrete command classes, representing the main action
     * of the command.
     *
     * @throws Exception If an exception occurs during the execution of the action
     */
    public abstract void act() throws Exception;

    /**
     * Abstract method to be implemented by concrete command classes, providing the failure string.
     *
     * @return The failure string
     */
    public abstract String getFailureString();

    /**
     * Abstract method to be implemented by concrete command classes, providing the operation string.
     *
     * @return The operation string
     */
    public abstract String getOperationString();

    /**
     * Abstract method to be implemented by concrete command classes, responsible for parsing
     * command-line parameters.
     */
    public abstract void parseParamas();

    /**
     * Abstract method to be implemented by concrete command classes, responsible for validating
     * command-line parameters.
     */
    public abstract void validateParamas();

    
    /**
     * Sets the command-line arguments for the command.
     *
     * @param args Command-line arguments
     */
    public void setArgs(String[] args) {
        this.args = args;
    }

    /**
     * Gets the command-line arguments for the command.
     *
     * @return Command-line arguments
     */
    public String[] getArgs() {
        return args;
    }

    /**
     * Executes the command action with a specified timeout.
     *
     * @throws InterruptedException If the current thread was interrupted while waiting
     * @throws ExecutionException   If the computation threw an exception
     * @throws TimeoutException     If the wait timed out
     */
    private void actWithTimeout() throws InterruptedException, ExecutionException, TimeoutException {
        // Each timed run creates its own single-thread executor, and the finally block below shuts
        // it down.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Callable<Void> actionCallable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                act();
                return null;
            }
        };

        Future<Void> future = executor.submit(actionCallable);

        try {
            // An exception thrown by act arrives here wrapped in ExecutionException, not as its
            // own type.
            future.get(timeout, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the worker, but act stops only if it responds to
            // interruption.
            future.cancel(true);
            throw e;
        } finally {
            // Shut down the executor service
            executor.shutdownNow();
        }
    }

    /**
     * Performs any cleanup or additional actions after the main command execution completes.
     * Subclasses may override this method to provide custom post-execution behavior.
     *
     * @throws Exception If an exception occurs during post-execution actions
     */
    public void onFinish() throws Exception {
    }

    /**
     * Validates the timeout value for command execution.
     *
     * @param timeOutInSec Timeout value in seconds
     * @throws InvalidParameterException If the timeout value is not valid
     */
    public static void validateTimeout(long timeOutInSec) {
        // Zero is accepted and means no time limit.
        if (timeOutInSec < 0) {
            throw new InvalidParameterException("Timeout is not a valid number: " + timeOutInSec);
        }
    }

    /**
     * Validates the IP address and port for command communication.
     *
     * @param ip   IP address
     * @param port Port number
     * @throws InvalidParameterException If the IP address or port is not valid
     */
    public static void validateIpAndPort(String ip, int port) {
        checkPort(port);
        // The constructor throws IllegalArgumentException for a null host. A hostname that cannot
        // be resolved does not throw; the address is just left unresolved.
        new InetSocketAddress(ip, port);
    }

    /**
     * Validates the device UDID (serial number) for command communication.
     *
     * @param udid Device UDID (serial number)
     * @throws InvalidParameterException If the device UDID is not valid
     */
    public static void validateUdid(String udid) {
        if (udid == null || udid.isEmpty()) {
            throw new InvalidParameterException("Device UDID (serial number) is empty");
        }
    }

    /**
     * Validates that a field is not null or empty and throws an exception with the provided error message if it is.
     *
     * @param value          The value to be checked for being null or empty
     * @param failureMessage The error message to be used in the exception
     * @throws InvalidParameterException If the provided field is null or empty
     */
    public static void validateNullOrEmpty(String value, String failureMessage) {
        if (value == null || value.isEmpty()) {
            throw new InvalidParameterException(failureMessage);
        }
    }

    /**
     * Checks if the provided port is within the valid range.
     *
     * @param port The port to be checked
     * @return The validated port
     * @throws InvalidParameterException If the port is empty
     * @throws IllegalArgumentException If the port is outside the valid range (0 to 65535)
     */
    public static int checkPort(int port) {
        // -1 is treated as "not given" and reported as an empty port. Other values are
        // range-checked below, e.g. -2 throws "Port out of range:-2". InvalidParameterException
        // extends IllegalArgumentException, so catching the latter covers both.
        if (port == -1) {
            throw new InvalidParameterException("Port is empty");
        }

        // 0xffff is 65535. Port 0 passes.
        if ((port < 0) || (port > 0xffff)) {
            throw new IllegalArgumentException("Port out of range:" + port);
        }
        return port;
    }

    /**
     * Factory method to create a specific Command instance based on the provided first parameter.
     *
     * @param firstParam The first parameter, typically representing a command
     * @return A Command instance corresponding to the given first parameter
     */
    public static Command create(String firstParam) {
        Command cmd = null;

        // Check the provided first parameter and create the corresponding Command instance
        switch (COMMANDS.find(firstParam)) {
            case VERSION:
                cmd = new VersionCommand();
                break;

            case HELP:
                cmd = new HelpCommand();
                break;

            case CONNECT_TO_SERVER:
                cmd = new ConnectToServerCommand();
                break;

            case PROJECTS_LIST:
                cmd = new ProjectsListCommand();
                break;

            case REPAIR:
                cmd = new RepairCommand();
                break;
            case LOG_PATH:
                cmd = new LogsPathCommand();
                break;
            case SET_CREDENTIALS:
                cmd = new SetCredentialsCommand();
                break;
            case STORE:
                cmd = new StoreCommand();
                break;
            case STATUS:
                cmd = new StatusCommand();
                break;
            case CLEAN_STORED_DATA:
                cmd = new CleanAllStoredDataCommand();
                break;

            default:
                cmd = new UnSupportedCommand();
                break;
        }

        // Return the created Command instance
        return cmd;
    }
}
