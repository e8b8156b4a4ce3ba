/*
 * Stand-in for the SeeTest agent (the device host machine) and its one device, which this machine lacks:
 * not the real agent, just enough of it for the CLI and the daemon to run. One TCP port:
 * - a connection that starts with the forwarder trigger (see AgentManagementClientFactory) is joined to its
 *   inner port: ADBPort.DEFAULT is the stand-in device, which answers "host:transport..." with OKAY and
 *   "shell:CMD" with OKAY and CMD's output (run by sh -c here); a port forwarded by "adb forward" goes to the
 *   device port it was forwarded to (the device's ports are this machine's); any other port on localhost;
 * - any other connection is a call of AgentManagementService or IosDevicesService on this object.
 * Plain TCP; "secured" does not exist here.
 * Usage: java -cp <jar> stubs.AgentStandIn <port> <device properties file>
 */
package stubs;

import com.dd.plist.NSDictionary;
import com.experitest.cloudagent.api.ADBPort;
import com.experitest.cloudagent.api.AgentManagementService;
import com.experitest.cloudagent.api.IosDevicesService;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

import utils.Configuration;
import utils.Utils;

public class AgentStandIn implements AgentManagementService, IosDevicesService, Closeable {

    private static Logger _log = Logger.getLogger(AgentStandIn.class);

    private final ServerSocket serverSocket;
    private final Properties deviceProperties;
    /** "adb forward": agent port to device port */
    private final Map<Integer, Integer> forwards = new ConcurrentHashMap<Integer, Integer>();

    public AgentStandIn(int port, Properties deviceProperties) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.deviceProperties = deviceProperties;
        new Thread(this::serve, "agent stand-in").start();
    }

    public static void main(String[] args) throws IOException {
        BasicConfigurator.configure();
        Properties properties = new Properties();
        try (Reader reader = new FileReader(args[1])) {
            properties.load(reader);
        }
        AgentStandIn agent = new AgentStandIn(Integer.parseInt(args[0]), properties);
        _log.info("Agent stand-in listening on port " + agent.getPort());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> handle(socket), "agent stand-in connection").start();
            } catch (IOException e) {
                _log.debug("Agent stand-in stopped accepting", e);
            }
        }
    }

    private void handle(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            in.mark(2);
            if (in.read() == 'R' && in.read() == 'D') {
                int innerPort = new DataInputStream(in).readInt();
                if (innerPort == ADBPort.DEFAULT) {
                    device(in, socket.getOutputStream());
                } else {
                    join(in, socket.getOutputStream(), forwards.getOrDefault(innerPort, innerPort));
                }
            } else {
                in.reset();
                call(in, socket.getOutputStream());
            }
        } catch (Exception e) {
            _log.debug("Agent stand-in connection ended", e);
        }
    }

    /** The stand-in device's adb: transport, then one shell command. */
    private void device(InputStream in, OutputStream out) throws IOException {
        DataInputStream requests = new DataInputStream(in);
        while (true) {
            byte[] length = new byte[4];
            requests.readFully(length);
            byte[] request = new byte[Integer.parseInt(new String(length, StandardCharsets.US_ASCII), 16)];
            requests.readFully(request);
            String service = new String(request, StandardCharsets.UTF_8);
            if (service.startsWith("host:transport")) {
                out.write("OKAY".getBytes(StandardCharsets.US_ASCII));
            } else if (service.startsWith("shell:")) {
                out.write("OKAY".getBytes(StandardCharsets.US_ASCII));
                out.write(shell(60000, service.substring("shell:".length())).getBytes(StandardCharsets.UTF_8));
                return;
            } else {
                String failure = "unknown service " + service;
                out.write(String.format("FAIL%04x%s", failure.length(), failure).getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
    }

    private static void join(InputStream in, OutputStream out, int port) throws IOException {
        try (Socket target = new Socket(InetAddress.getLoopbackAddress(), port)) {
            Thread upstream = new Thread(() -> {
                try {
                    in.transferTo(target.getOutputStream());
                    target.shutdownOutput();
                } catch (IOException e) {
                    _log.debug("Agent stand-in upstream to port " + port + " ended", e);
                }
            }, "agent stand-in to port " + port);
            upstream.start();
            target.getInputStream().transferTo(out);
        }
    }

    /** A service call: the method name and arguments in, the result or the exception thrown out. */
    private void call(InputStream in, OutputStream out) throws Exception {
        ObjectInputStream input = new ObjectInputStream(in);
        String name = (String) input.readObject();
        Object[] args = (Object[]) input.readObject();
        Method method = Stream.of(AgentManagementService.class, IosDevicesService.class)
                .flatMap(service -> Arrays.stream(service.getMethods()))
                .filter(m -> m.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No such service method: " + name));
        Object result;
        try {
            result = method.invoke(this, args);
        } catch (InvocationTargetException e) {
            result = e.getCause();
        }
        ObjectOutputStream output = new ObjectOutputStream(out);
        output.writeObject(result);
        output.flush();
    }

    @Override
    public String getVersion() {
        return "SeeTest agent stand-in";
    }

    @Override
    public String runAdbShell(int timeoutMs, String... args) {
        List<String> command = Arrays.asList(args);
        if (command.equals(List.of("version"))) {
            return run(timeoutMs, Utils.getAdbPath(), "version");
        }
        if (command.size() < 3 || !command.get(0).equals("-s")) {
            throw new IllegalArgumentException("Unsupported adb command: " + command);
        }
        List<String> deviceCommand = command.subList(2, command.size());
        String verb = deviceCommand.get(0);
        // In this stub the serial after -s is ignored and getprop answers from the properties
        // file, with "" for a missing key, while adb reads the property from the device with that
        // serial and ends the value with a newline.
        if (verb.equals("shell") && deviceCommand.size() == 3 && deviceCommand.get(1).equals("getprop")) {
            return deviceProperties.getProperty(deviceCommand.get(2), "");
        }
        if (verb.equals("shell")) {
            return shell(timeoutMs, String.join(" ", deviceCommand.subList(1, deviceCommand.size())));
        }
        // Removing a port with no forward returns quietly here, whereas adb forward --remove
        // reports an error.
        if (verb.equals("forward") && deviceCommand.get(1).equals("--remove")) {
            forwards.remove(tcpPort(deviceCommand.get(2)));
            return "";
        }
        // Only the pair of port numbers is recorded, for later connections to this stub; adb
        // forward instead opens a listener on the local port.
        if (verb.equals("forward")) {
            forwards.put(tcpPort(deviceCommand.get(1)), tcpPort(deviceCommand.get(2)));
            return "";
        }
        throw new IllegalArgumentException("Unsupported adb command: " + command);
    }

    private static int tcpPort(String endPoint) {
        return Integer.parseInt(endPoint.substring(endPoint.indexOf(':') + 1));
    }

    private static String shell(long timeoutMs, String command) {
        return run(timeoutMs, "sh", "-c", command);
    }

    private static String run(long timeoutMs, String... command) {
        try {
            return Configuration.runCommand(null, timeoutMs, command).result;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public int getFreePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean startIosDebugServer() {
        return true;
    }

    @Override
    public boolean stopIosDebugService() {
        return true;
    }

    @Override
    public byte[] getPlistFileById(String udid) {
        NSDictionary pairRecord = new NSDictionary();
        pairRecord.put("UDID", udid);
        return pairRecord.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
    }
}
