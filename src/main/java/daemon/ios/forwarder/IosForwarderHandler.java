/*
 * Sets up and tears down remote debugging of one iOS device through an agent. start gets a
 * device-service client for the agent and asks it to start the debug server. It then fetches the
 * device's lockdown plist if none exists locally, renames the usbmuxd socket aside, and binds a
 * RIDLocalThreadForwarder on that socket path pointing at the agent. stop reverses these steps in
 * turn. The service and forwarder fields carry state from start to stop, so stop only undoes what
 * a prior start created.
 */
package daemon.ios.forwarder;

import com.experitest.cloudagent.api.AgentManagementClientFactory;
import com.experitest.cloudagent.api.IosDevicesService;

import daemon.ForwarderHandler;

import forwarder.BaseForwarder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class IosForwarderHandler implements ForwarderHandler {

    private static Logger _log = Logger.getLogger(IosForwarderHandler.class);
    /**
     * Created lazily by getInstance and shared by all callers.
     */
    protected static IosForwarderHandler mInstance;
    private RIDLocalThreadForwarder forwarder;
    /**
     * Set by start and used by stop to stop the agent's debug service.
     */
    IosDevicesService iosDevicesService = null;
    /**
     * The real usbmuxd socket is renamed to this path while forwarding, so loadUsbmuxd can move it
     * back.
     */
    private final static String USBMUXD_REPLACEMENT = "/var/run/usbmuxd_experi";

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static IosForwarderHandler getInstance() {
        if (mInstance == null) {
            synchronized (IosForwarderHandler.class) {
                if (mInstance == null) {
                    mInstance = new IosForwarderHandler();
                }
            }
        }
        return mInstance;
    }

    @Override
    public void start(String udid, String remoteAddress, int remotePort, String remotePath, boolean isSecured) {
        try {
            // Without a path the agent is reached directly by host and port; with one, a service
            // exporter named "IosServices" is built at that path.
            if (remotePath == null) {
                iosDevicesService = AgentManagementClientFactory.createIosService(remoteAddress, remotePort, 30000, isSecured);
            } else {
                iosDevicesService = ForwarderHandler.createServiceExporter(remoteAddress, remotePort, remotePath, 30000, isSecured,
                        "IosServices", IosDevicesService.class);
            }

            boolean success = iosDevicesService.startIosDebugServer();
            if (!success) {
                String msg = "Could not start iOS debug server on agent";
                _log.error(msg);
                throw new RuntimeException(msg);
            }
            File lockdownDir = new File("//private//var//db/lockdown/");
            File plistFile = new File(lockdownDir, udid + ".plist");
            // Comparing canonical paths rejects a udid such as "../x" whose plist would resolve
            // outside the lockdown directory.
            if (!plistFile.getCanonicalFile().toPath().startsWith(lockdownDir.getCanonicalFile().toPath())) {
                throw new IOException("Invalid device udid: " + udid);
            }
            // An existing local pairing plist is kept; the agent's copy is only downloaded when
            // none exists.
            if (!plistFile.exists()) {
                byte[] file = iosDevicesService.getPlistFileById(udid);
                FileUtils.copyInputStreamToFile(new ByteArrayInputStream(file), plistFile);
            }

            // The forwarder binds its own socket at the usbmuxd path, so the existing socket file
            // is moved aside first.
            if (!unloadUsbmuxd()) {
                throw new RuntimeException("Could not shut down usbmuxd daemon, canceling the remote debugging session");
            }
            forwarder = new RIDLocalThreadForwarder(udid);
            forwarder.bind(new AFUNIXSocketAddress(new File(BaseForwarder.USBMUXD_LOC)), new InetSocketAddress(InetAddress.getByName(remoteAddress), remotePort), remotePath, isSecured);
            _log.info("iOS forwarding started for udid " + udid + " on agent " + remoteAddress + ":" + remotePort);
        } catch (Exception e) {
            String msg = String.format("Failed to add device=%s to remote debug", udid);
            _log.error(msg, e);
            throw new RuntimeException(msg);
        }
    }

    @Override
    public void stop() {
        _log.info("iOS forwarding stopped");
        // A failure to stop the debug service is only logged, so the forwarder is still closed and
        // usbmuxd still restored.
        if (iosDevicesService != null) {
            try {
                iosDevicesService.stopIosDebugService();
            } catch (Exception e) {
                _log.warn("Failed to stop stopIosDebugService", e);
            }
        }
        if (forwarder != null) {
            forwarder.close();
        }
        // The forwarder is closed before the original socket is renamed back onto its path.
        if (!loadUsbmuxd()) {
            _log.error("could not start usbmuxd");
        }
    }

    /**
     * The rename result is ignored; success means the original path no longer exists, so an
     * already missing socket also yields true.
     */
    public static boolean unloadUsbmuxd() {
        File usbmuxdFile = new File(BaseForwarder.USBMUXD_LOC);
        usbmuxdFile.renameTo(new File(USBMUXD_REPLACEMENT));
        return !usbmuxdFile.exists();
    }

    /**
     * Returns true whenever the path exists afterwards, including when it already existed and the
     * rename did nothing.
     */
    public static boolean loadUsbmuxd() {
        File usbmuxdFile = new File(BaseForwarder.USBMUXD_LOC);
        new File(USBMUXD_REPLACEMENT).renameTo(usbmuxdFile);
        return usbmuxdFile.exists();
    }

    /**
     * Binds a forwarder for a fixed UDID and agent directly, without the agent service calls or
     * usbmuxd renaming that start performs.
     */
    public static void main(String[] args) throws IOException {
        RIDLocalThreadForwarder forwarder = new RIDLocalThreadForwarder("c14b2d0170b06d41275699945ba26c265793267b");
        forwarder.bind(new AFUNIXSocketAddress(new File(BaseForwarder.USBMUXD_LOC)), new InetSocketAddress(InetAddress.getByName("test-mac.example"), 80), "/agent1", false);
    }
}
