/*
 * Answers ADB host-service requests locally for protocol version 32. parse matches a raw request
 * against regex predicates and returns a policy; each raw request is four hex length digits
 * followed by a service string. The policy's execute builds the reply bytes as TFMessage iterators
 * from the shared IADBState, reading or changing its devices and forwarders. Most policies are
 * built once in the constructor and kept in an EnumMap that is searched in declaration order,
 * while track-devices and three of the four wait-for policies are built fresh for each request.
 * Wait-for replies are iterators that register as state listeners and queue a closing OKAY once
 * the awaited device is online.
 */
package daemon.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import utils.Configuration;

/**
 * The type arguments fix raw requests as String, the shared state as IADBState and replies as
 * TFMessage for the policy machinery inherited from ADBProtocolParser.
 */
public class ADB32ProtocolParser extends ADBProtocolParser<String, IADBState, TFMessage> {

    /**
     * Used only by the constructor, to warn when the local adb reports a protocol version other
     * than MY_VERSION_HEX.
     */
    private Logger mLog = Logger.getLogger(ADB32ProtocolParser.class);
    
    /**
     * ADB protocol version (hex) this parser targets
     */
    private static final String MY_VERSION_HEX = "0020";
    
    /**
     * Hexadecimal encoding prefix size
     */
    private static final int HEX_PREFIX_SIZE = 4;
    
    /**
     * Messages definition constants
     */
    
    private static final byte[] OKAYOKAY = "OKAYOKAY".getBytes();
    /**
     * Each frame after the status word carries the four hex-digit length of the text that follows
     * it, e.g. "FAIL0010no devices found" where 0x10 = 16 is the length of "no devices found", and
     * "OKAY0006device" where 6 is the length of "device".
     */
    private static final byte[] OKAY = "OKAY".getBytes();
    private static final byte[] OKAY0000 = "OKAY0000".getBytes();
    private static final byte[] OKAY_STATE_DEVICE_ONLINE = "OKAY0006device".getBytes();
    private static final byte[] OKAY0007UNKNOWN = "OKAY0007unknown".getBytes();
    private static final byte[] FAIL0000 = "FAIL0000".getBytes();
    private static final byte[] FAIL0014UNKNOWN_HOST_SERVICE = "FAIL0014unknown host service".getBytes();
    private static final byte[] FAIL_NO_DEVICES_FOUND = "FAIL0010no devices found".getBytes();
    /**
     * Fixed text with "(null)" as the device name, used where no serial is at hand;
     * failedDeviceNotFoundMessage builds the same shape for a named serial.
     */
    private static final byte[] FAIL_DEVICE_NOT_FOUND = "FAIL0019device '(null)' not found".getBytes();
    private static final byte[] FAIL_MORE_THAN_ONE_DEVICE_OR_EMULATOR = "FAIL001dmore than one device/emulator".getBytes();
    private static final byte[] FAIL_MORE_THAN_ONE_DEVICE = "FAIL0014more than one device".getBytes();
    private static final byte[] FAIL_FORWARD = "FAIL000einternal error".getBytes();
    private static final byte[] FAIL_FORWARD_REBIND = "FAIL001dcannot rebind existing socket".getBytes();
    /**
     * An OKAY immediately followed by a complete FAIL frame in one reply, used by the wait-for
     * policies when more than one device is known.
     */
    private static final byte[] OKAYFAIL_MORE_THAN_ONE_DEVICE = "OKAYFAIL0014more than one device".getBytes();
    private static final byte[] OKAYFAIL_MORE_THAN_ONE_DEVICE_OR_EMULATOR = "OKAYFAIL001dmore than one device/emulator".getBytes();
    private static final byte[] FAIL_LISTENER_NOT_FOUND = "FAIL0012listener not found".getBytes();
    
    /**
     * Shared replies queued by the wait-for iterators: the first acknowledges the request and
     * leaves the connection open while waiting, and the other two end it.
     */
    private static final TFMessage OKAY_MESSAGE_KEEP_CONNECTION = TFMessage.newInstance(OKAY, false); //keeps the connection open
    private static final TFMessage OKAY_MESSAGE_CLOSE_CONNECTION = TFMessage.newInstance(OKAY, true); //closes the connection
    private static final TFMessage OKAYOKAY_MESSAGE_CLOSE_CONNECTION = TFMessage.newInstance(OKAYOKAY, true);
    
    /**
     * Returned by the transport policies whenever the single or named device is not online,
     * whether it is unauthorized or only offline.
     */
    private static final byte[] FAIL_UNAUTHORIZED_OR_OFFLINE 
        = ("FAIL00a2device unauthorized.\n"
                + "This adbd's $ADB_VENDOR_KEYS is not set; try 'adb kill-server' if that seems wrong.\n"
                + "Otherwise check for a confirmation dialog on your device.").getBytes();
    
    /**
     * Policy interface for v32 messages
     */
    public static interface ADB32Policy extends ADBPolicy<String, IADBState, TFMessage> {
    	/**
    	 * Narrows execute to the v32 types; each call returns the iterator of reply messages for
    	 * one request and may read or change the shared state.
    	 */
    	@Override
    	Iterator<TFMessage> execute(String rawMessage, IADBState state);
    }
    
    //Message constructors
    
    private Iterator<TFMessage> newMessageIteratorCloseConnection(byte[] bytes) {
        // No serial tag: the bytes answer the client and the connection is closed after them.
        return newMessageIterator(null, bytes, true);
    }
    
    private Iterator<TFMessage> newMessageIteratorKeepConnection(byte[] bytes) {
        // Same single reply, but the connection stays open; the transport policies use this for
        // their FAIL answers.
        return newMessageIterator(null, bytes, false);
    }
    
    /**
     * Wraps one TFMessage in a single-element list iterator; serial tags the device the message
     * concerns (null for a plain reply), and close marks whether the connection ends after it.
     */
    private Iterator<TFMessage> newMessageIterator(String serial, byte[] bytes, boolean close) {
    	List<TFMessage> list = new ArrayList<TFMessage>();
    	list.add(TFMessage.newInstance(serial, bytes, close));
        return list.iterator();
    }
    
    /**
     * Returns the trimmed output of the local adb version command as read once by ADBVersion.
     */
    public String getOfficialFullVersion() {
        return mVersion.getFullVersion();
    }
    
    /**
     * Returns an array of chars containing the 
     * "FAIL" status and the message equivalent to
     * adb fail string message.
     * @param serialNumber serial number of the device
     * @return an array of bytes containing the fail message
     * with hex prefix.
     */
    private static byte[] failedDeviceNotFoundMessage(String serialNumber) {
        // For serial "ABC123" the text "device 'ABC123' not found" is 25 chars, 0x19, giving
        // "FAIL0019device 'ABC123' not found".
        String deviceMessage = String.format("device '%s' not found", serialNumber);
        
        String msg = "FAIL" + getHexLen(deviceMessage) + deviceMessage;
        return msg.getBytes();
    }

    /**
     * For serial "ABC123", "host:transport:ABC123" is 21 chars, 0x15, so the result is
     * "0015host:transport:ABC123", a complete length-prefixed request.
     */
    private static String composeTransportToSerialMsg(String serial) {
        String msg = "host:transport:" + serial;
        return getHexLen(msg) + msg;
    }
    
    /**
     * Example: "0023host-serial:XYZ:forward:tcp:1;tcp:2" split on ":forward" leaves
     * "0023host-serial:XYZ", and dropping through the first colon yields "XYZ"; an identifier that
     * itself contains colons survives, since only the text up to the first colon is removed. If
     * the command name is absent, the whole message is kept and everything after its first colon
     * is returned.
     */
    private static String extractIdentifierFromRequest(String rawMessage, String commandName) {
        String[] arr;
        //rawMessage=000Chost-serial:serial:forward:tcp:123;tcp:456
        /*
         * The message starts with the 4 hex digits of the length, followed by the
         * request; there is a colon before the command name -> "host-serial:<id>:forward".
         * Splitting on ":<command>" leaves everything before the command in arr[0].
         */
        arr = rawMessage.split(":" + commandName);
        String left = arr[0];
        //Now we end up with "000Chost-serial:serial" so we just have to remove up to the first [':'] colon
        int i = left.indexOf(":");
        return left.substring(i + 1);
    }
    
    /**
     * Online takes precedence over unauthorized; a device that is neither is reported as
     * "offline".
     */
    private static String getDeviceStatusName(ARDevice device) {
        if (device.isOnline()) {
            return "device";
        } else if (device.isUnauthorized()) {
            return "unauthorized";
        }
        
        return "offline";
    }
    
    /**
     * We will only fill the necessary data and keep
     * the same format so we can use the same function
     * for different devices command responses 
     * (all the devices and track-devices).
     */
    private static String formatDevices(Iterable<ARDevice> devices, boolean includeQualifiers) {
    	//Fill the columns with spaces.
    	String bigSpace = includeQualifiers ? "       " : "\t";
        // The plain listing gives one "SERIAL\tdevice\n" line per device, while the long listing
        // separates with a run of spaces and appends product, model and device qualifiers for
        // online devices only. An empty iterable yields an empty string, so the callers reply
        // "OKAY0000".
        StringBuilder b = new StringBuilder();
        
        for (ARDevice d: devices) {
            String data = getDeviceStatusName(d);
            
            if (d.isOnline() && includeQualifiers) {
            	data += " " + d.getProductQualifier();
            	data += " " + d.getModelQualifier();
            	data += " " + d.getDeviceQualifier();
            }
            b.append(d.getSerialNumber() + bigSpace + data + '\n');
        }
        
        return b.toString();
    }

    
    /**
     * Classifies a request by the target prefix after the hex length; "host:" never matches
     * "host-usb:", "host-local:" or "host-serial:", so at most one constant fits any request.
     */
    private static enum RequestPolicyDefinition {
        
        TO_DEVICE("host-usb:"),
        TO_EMULATOR("host-local:"),
        TO_SERIAL("host-serial:"),
        TO_ANY("host:");
        
        private final String mDefinition;
        
        RequestPolicyDefinition(String d) {
            mDefinition = d; 
        }
        
        /**
         * Returns false for a null candidate instead of throwing.
         */
        boolean isMe(String candidate) {
            //"<definition>" is the string without the length definition.
            //we only want to compare the command name definition, not the hex length definition,
            //so we start comparing from the fourth index.
            return candidate != null ? candidate.startsWith(mDefinition, HEX_PREFIX_SIZE) : false;
        }
    }
    
    /**
     * Each constant holds full-string regexes preceded by four hex digits; the digits are not
     * checked against the real length, so "000chost:version" (12 = 0x0c) and "ffffhost:version"
     * both match VERSION. The ".*" in the serial forms spans any text, colons included.
     */
    private static enum PolicyPredicate {
        
        VERSION("host:version"),
        DEVICES("host:devices"),
        DEVICES_L("host:devices-l"),
        TRACK_DEVICES("host:track-devices"),
        KILL_SERVER("host:kill"),
        EMULATOR_LAUNCHED("host:emulator:.*"),
        TRANSPORT_TO_DEVICE("host:transport-usb"),
        TRANSPORT_TO_EMULATOR("host:transport-local"),
        TRANSPORT_TO_SERIAL("host:transport:.*"),
        TRANSPORT_TO_ANY("host:transport-any"),
        REQUEST_FORWARD_LIST("host:list-forward",
                             "host-usb:list-forward",
                             "host-local:list-forward",
                             "host-serial:.*:list-forward"),
        REQUEST_FORWARD_REMOVE("host:killforward:.*",
                               "host-usb:killforward:.*", 
                               "host-local:killforward:.*", 
                               "host-serial:.*:killforward:.*"),
        REQUEST_FORWARD_REMOVE_ALL("host:killforward-all",
                                   "host-usb:killforward-all",
                                   "host-local:killforward-all",
                                   "host-serial:.*:killforward-all"),
        REQUEST_FORWARD_REBIND_ADD("host:forward:norebind:.*",
                                   "host-usb:forward:norebind:.*",
                                   "host-local:forward:norebind:.*",
                                   "host-serial:.*:forward:norebind:.*"),
        REQUEST_FORWARD_ADD("host:forward:.*",
                            "host-usb:forward:.*",
                            "host-local:forward.*",
                            "host-serial:.*:forward:.*"),
        REQUEST_GET_SERIALNO("host:get-serialno",
                             "host-usb:get-serialno",
                             "host-local:get-serialno",
                             "host-serial:.*:get-serialno"),
        REQUEST_GET_STATE("host:get-state", 
                          "host-usb:get-state",
                          "host-local:get-state",
                          "host-serial:.*:get-state"),
        REQUEST_GET_DEVPATH("host:get-devpath",
                            "host-usb:get-devpath",
                            "host-local:get-devpath",
                            "host-serial:.*:get-devpath"),
        REQUEST_WAIT_FOR_DEVICE_TO_ANY("host:wait-for-any", "host:wait-for-any-device"),
        REQUEST_WAIT_FOR_DEVICE_TO_DEVICE(
                "host-usb:wait-for-usb", "host-usb:wait-for-usb-device"),
        REQUEST_WAIT_FOR_DEVICE_TO_EMULATOR(
                "host-local:wait-for-local", "host-local:wait-for-local-device"),
        REQUEST_WAIT_FOR_DEVICE_TO_SERIAL(
                "host-serial:.*:wait-for-any", "host-serial:.*:wait-for-any-device"),
        REQUEST_CHECK_FEATURE("host:check-feature:.*", 
                              "host-usb:check-feature:.*", 
                              "host-local:check-feature:.*",
                              "host-serial:.*:check-feature:.*"),
        FEATURES("host:features:.*", "host:features", 
                 "host-usb:features:.*", "host-usb:features",
                 "host-local:features:.*","host-local:features",
                 "host-serial:.*:features:.*","host-serial:.*:features"),
        CONNECT("host:connect:.*"),
        DISCONNECT("host:disconnect:.*");
            
        //we will have a list of patterns
        private final Collection<Pattern> mPatterns = new ArrayList<Pattern>();
        
        //our patterns will start with the hexa num composed by 4 digits.
        //we use this regular expression to match any posible number between 0000~ffff
        private static final String HEX_PREFIX = "(\\p{XDigit}){" + HEX_PREFIX_SIZE + "}";
        
        /**
         * Compiles every pattern a single time when the enum is initialised, so matching later
         * costs no compilation.
         */
        private PolicyPredicate(String ... params) {
            //the regular expression for the posible hex prefix
            for (String re: params) {
                //add a new pattern to the list
                mPatterns.add(Pattern.compile(HEX_PREFIX + re));
            }
        }
        
        /**
         * A null request never matches; otherwise the first pattern that matches the whole string
         * decides, since matches() rejects any trailing text.
         */
        boolean isMe(String candidate) {
            
            if (candidate == null) {
                return false;
            }
            
            if (mPatterns.isEmpty()) {
                /**
                 * if no pattern defined for the message we assume it has to be handled.
                 */
                return true;
            }
            
            for (Pattern p: mPatterns) {
                //we check if the candidate match the pattern.
                if (p.matcher(candidate).matches()) {
                    return true;
                }
            }
            
            //Return false if none of the patterns matched it.
            return false;
            
        }
    }
    
    /*
     * ADB uses a 4 chars long hexadecimal representation of the message length.
     * Pad zeros in case the hex length has less than 4 digits, i.e.
     * there is no pad for "0216", 2 zeros for "1f"
     * and 3 zeros for "1"
     */
    protected static String padZeros(String hex) {
        // Lengths of four or fewer hex digits are left-padded to four, e.g. "1f" becomes "001f"; a
        // longer hex string, i.e. a length above 0xffff, falls through to "0000".
        if (hex.length() == 1) {
            return "000" + hex;
        } else if (hex.length() == 2) {
            return "00" + hex;
        } else if (hex.length() == 3) {
            return "0" + hex; 
        } else if (hex.length() == 4) {
            return hex;
        }
        
        return "0000";
    }
    
    
    /**
     * Returns the 4 digit hexadecimal representation of the length
     * of the string passed as argument.
     */
    protected static String getHexLen(String str) {
        // A null string counts as length 0 and gives "0000"; "host:version" has 12 chars, hex "c",
        // padded to "000c".
        String hex = Integer.toHexString(str == null ? 0 : str.length());
        return padZeros(hex);
    }
    
    
    //ordered by declaration so more specific predicates are checked first
    private final Map<PolicyPredicate, ADB32Policy> mCache 
        = new EnumMap<PolicyPredicate, ADB32Policy>(PolicyPredicate.class);
    
    /**
     * Parsed once from the local adb binary; its last version component drives the version reply
     * and the mismatch warning.
     */
    private final ADBVersion mVersion;
    
    /**
     * Kept outside mCache because parse tests VERSION before scanning the cache.
     */
    private final ADB32Policy mVersionPolicy;
    
    /**
     * The fallback parse returns when no predicate matches; it always answers FAIL0000 and closes.
     */
    private final ADB32Policy mDefaultPolicy;
    
    /**
     * For version 32 this is "OKAY00040020": the four hex digits of the version, preceded by their
     * own length 0004.
     */
    private final byte[] mOfficialHexVersionReply;
    
    /**
     * Holds the parsed output of running the local adb with the "version" argument; construction
     * fails with an exception if the command fails or the version cannot be read.
     */
    private static class ADBVersion {
        
        private String mVersion;
        private String mRevision;
        private final String mFullVersion;
        /**
         * Last dot-separated part of the version, e.g. 32 for "1.0.32"; the parser treats it as
         * the protocol number.
         */
        private int mVersionInt;
    
        /**
         * Runs the binary with the "version" argument in its parent directory, passing 5000L to
         * Configuration.runCommand; an IOException becomes a RuntimeException, so the parser
         * constructor fails too.
         */
        private String loadLocalAdbVersion(String adbPath) {
            
            try {
                File adbParentFile = new File(adbPath).getParentFile();
                
                String[] cmd = {adbPath, "version"};
                Configuration.RunResult rr = Configuration.runCommand(adbParentFile, 5000L, cmd);
                return rr.result.trim();
            } catch(IOException ex) {
                throw new RuntimeException("Faild to get local ADB version");
            }
        }
        
        /**
         * A null or blank path is rejected with IllegalArgumentException before any process is
         * started.
         */
        public ADBVersion(String adbPath) {
            
            if (adbPath == null || adbPath.trim().isEmpty()) {
                throw new IllegalArgumentException("parameter=" + adbPath);
            }
            
            mFullVersion = loadLocalAdbVersion(adbPath);
            
            /*
             * "Android Debug Bridge version 1.0.32\n" +
             * "Revision <revision>\n";
             */
            String[] arr = mFullVersion.split("\\s");
            // Tokens are split on single whitespace chars, so runs of spaces give empty tokens
            // that never equal either keyword. The null check keeps the first token after
            // "version", while for "revision" the last one found wins; "Android Debug Bridge
            // version 1.0.32" yields mVersion "1.0.32".
            for (int i = 0; i < arr.length; i++) {
                if ("version".equalsIgnoreCase(arr[i]) && mVersion == null &&
                        i + 1 < arr.length) {
                    //the version definition comes after the version word
                    mVersion = arr[i + 1].trim();
                }
                
                if ("revision".equalsIgnoreCase(arr[i]) &&
                        i + 1 < arr.length) {
                    //the revision definition comes after the revision word
                    mRevision = arr[i + 1].trim();
                }
            }
            
            // "1.0.32" splits into ["1", "0", "32"] and parses to 32; if no token followed
            // "version" mVersion is still null and this throws, and a non-numeric last part throws
            // NumberFormatException.
            String[] versionParts = mVersion.split("\\.");
            mVersionInt = Integer.parseInt(versionParts[versionParts.length - 1]);
        }
        
        public String getFullVersion() {
            return mFullVersion;
        }
        
        public int getVersionInt() {
            return mVersionInt;
        }
        
        @Override
        public String toString() {
            // Used only for readable output; either part prints as null when it was not found.
            return String.format("version=%s revision=%s", mVersion, mRevision);
        }
    }
    
    
    /**
     * The version is read first because the version reply and the mismatch check both depend on
     * it; the policies are built after it.
     */
    public ADB32ProtocolParser(String adbPath) {
        super();
        
        mVersion = new ADBVersion(adbPath);
        
        int officialVersion = mVersion.getVersionInt();
        
        // Version 32 gives hex "20" padded to "0020", which equals MY_VERSION_HEX; version 31
        // would give "001f" and log a warning.
        String officialHexStr = padZeros(Integer.toHexString(officialVersion));
        
        mOfficialHexVersionReply = ("OKAY" + getHexLen(officialHexStr) + officialHexStr).getBytes();
        
        // A mismatch is only logged; the parser still answers with the v32 replies but reports the
        // local version number.
        if (!MY_VERSION_HEX.equals(officialHexStr)) {
            mLog.warn("ADB version 32 protocol parser was initialized with a different official version: " + officialVersion);
        }        
        
        mVersionPolicy = newVersionPolicy();
        
        // Put order does not matter: EnumMap iterates in declaration order, so
        // REQUEST_FORWARD_REBIND_ADD is tried before REQUEST_FORWARD_ADD, and
        // "…host:forward:norebind:tcp:1;tcp:2" reaches the no-rebind policy although
        // "host:forward:.*" matches it as well.
        mCache.put(PolicyPredicate.DEVICES, newDevicesPolicy());
        mCache.put(PolicyPredicate.DEVICES_L, newDevicesLPolicy());
        
        mCache.put(PolicyPredicate.KILL_SERVER, newKillServerPolicy());
        
        mCache.put(PolicyPredicate.EMULATOR_LAUNCHED, newEmulatorLaunchedPolicy());
        
        mCache.put(PolicyPredicate.TRANSPORT_TO_DEVICE, newTransportToDevicePolicy());
        mCache.put(PolicyPredicate.TRANSPORT_TO_EMULATOR, newTransportToEmulatorPolicy());
        mCache.put(PolicyPredicate.TRANSPORT_TO_SERIAL, newTransportToSerialPolicy());
        mCache.put(PolicyPredicate.TRANSPORT_TO_ANY, newTransportToAnyPolicy());
        mCache.put(PolicyPredicate.REQUEST_FORWARD_LIST, newForwardListPolicy());
        mCache.put(PolicyPredicate.REQUEST_FORWARD_REMOVE, newForwardRemovePolicy());
        mCache.put(PolicyPredicate.REQUEST_FORWARD_REMOVE_ALL, newForwardRemoveAllPolicy());
        mCache.put(PolicyPredicate.REQUEST_FORWARD_ADD, newForwardAddPolicy());
        mCache.put(PolicyPredicate.REQUEST_FORWARD_REBIND_ADD, newForwardAddNoRebindPolicy());
        mCache.put(PolicyPredicate.REQUEST_GET_SERIALNO, newGetSerialnoPolicy());
        mCache.put(PolicyPredicate.REQUEST_GET_STATE, newGetStatePolicy());
        mCache.put(PolicyPredicate.REQUEST_GET_DEVPATH, newGetDevPathPolicy());
        mCache.put(PolicyPredicate.REQUEST_WAIT_FOR_DEVICE_TO_EMULATOR, newWaitForDeviceToEmulatorPolicy());
        mCache.put(PolicyPredicate.REQUEST_CHECK_FEATURE, newCheckFeaturePolicy());
        mCache.put(PolicyPredicate.FEATURES, newFeaturesPolicy());
        mCache.put(PolicyPredicate.CONNECT, newConnectPolicy());
        mCache.put(PolicyPredicate.DISCONNECT, newDisconnectPolicy());
        
        // Built last, after every cached policy, and returned by parse when nothing matches.
        mDefaultPolicy = newDefaultPolicy();
    }
    
    @Override
    protected ADB32Policy newVersionPolicy() {
        return new ADB32Policy() {

			@Override
			public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
                
                // Answers with the precomputed version frame and closes the connection.
                return newMessageIteratorCloseConnection(mOfficialHexVersionReply);
			}
        };
    }
    
    @Override
    protected ADB32Policy newDevicesPolicy() {
        return new ADB32Policy() {

            @Override
            public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
                
                // Lists every device the state knows, offline ones included, in the plain
                // tab-separated format.
                String s = formatDevices(state.getDevices(), false);
                String res = "OKAY" + getHexLen(s) + s;
                
                return newMessageIteratorCloseConnection(res.getBytes());
            }
            
        };
    }
    
    @Override
    protected ADB32Policy newDevicesLPolicy() {
        return new ADB32Policy() {

            @Override
            public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
                
                // Same listing as host:devices but with qualifiers for online devices.
                String s = formatDevices(state.getDevices(), true);
                String res = "OKAY" + getHexLen(s) + s;
                
                return newMessageIteratorCloseConnection(res.getBytes());
            }
            
        };
    }
    
    @Override
    protected ADB32Policy newTrackDevicesPolicy() {
        return new ADB32Policy() {

            @Override
            public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            
                // Unlike the plain listing, this reply keeps the connection open; parse builds a
                // new instance of this policy for each request.
                String s = formatDevices(state.getDevices(), false);
                String res = "OKAY" + getHexLen(s) + s;
                
                return newMessageIterator(null, res.getBytes(), false);
            }
            
        };
    }
    
    @Override
    protected ADB32Policy newKillServerPolicy() {
        return new ADB32Policy() {

            @Override
            public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            
                // All forwarders are removed from the state before the reply is sent; the devices
                // themselves are left as they are.
                state.removeAllDoubleForwarders();
                
                return newMessageIteratorCloseConnection(OKAY);
            }
            
        };
    }
    
    @Override
    protected ADB32Policy newEmulatorLaunchedPolicy() {
        return new ADB32Policy() {

            @Override
            public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
                // Emulator registration is refused with the unknown-host-service failure.
                return newMessageIteratorCloseConnection(FAIL0014UNKNOWN_HOST_SERVICE);
            }
            
        };
    }
    
    @Override
    protected ADB32Policy newTransportToDevicePolicy() {
        return new ADB32Policy() {

            @Override
            public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
                
                // The count includes offline devices, so a single offline device gets the
                // unauthorized reply, and two devices get "more than one" even when only one of
                // them is online.
                int count = state.getDevicesCount();
                
                if (count == 0) {
                    return newMessageIteratorKeepConnection(FAIL_DEVICE_NOT_FOUND);
                }
                
                if (count == 1) {
                    ARDevice d = state.getOneDevice();
                    
                    if (!d.isOnline()) {
                        return newMessageIteratorKeepConnection(FAIL_UNAUTHORIZED_OR_OFFLINE);
                    }
                    
                    String serial = d.getSerialNumber();
                    String msg = composeTransportToSerialMsg(serial);
                    
                    // The reply is itself a length-prefixed transport request for that serial,
                    // tagged with the serial, and the connection stays open.
                    return newMessageIterator(serial, msg.getBytes(), false);
                }
                
                return newMessageIteratorKeepConnection(FAIL_MORE_THAN_ONE_DEVICE_OR_EMULATOR);
            }
            
        };
    }
    
    @Override
    protected ADB32Policy newTransportToEmulatorPolicy() {
        return new ADB32Policy() {

            @Override
            public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
                
                // Emulator transport always fails with an empty FAIL frame, and the connection is
                // left open.
                return newMessageIteratorKeepConnection(FAIL0000);
            }
            
        };
    }
    
    @Override
    protected ADB32Policy newTransportToSerialPolicy() {
        return new ADB32Policy() {

            // "0015host:transport:ABC123" splits on ":transport:" into ["0015host", "ABC123"], so
            // the identifier is "ABC123".
            private String extractDeviceIdentifier(String rawMessage) {
                String[] arr = rawMessage.split(":transport:");
                return arr[1];
            }

            @Override
            public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
                String deviceIdentifier = extractDeviceIdentifier(rawMessage);
                
                // An unknown identifier gets a failure naming it, built by
                // failedDeviceNotFoundMessage, not the fixed "(null)" text.
                ARDevice d = state.getDevice(deviceIdentifier);
                if (d == null) {
                    return newMessageIteratorKeepConnection(failedDeviceNotFoundMessage(deviceIdentifier));
                }
                
                if (!d.isOnline()) {
                    return newMessageIteratorKeepConnection(FAIL_UNAUTHORIZED_OR_OFFLINE);
                }
                
                // Both the new transport request and the message tag use d.getSerialNumber()
                // rather than the raw identifier taken from the request.
                String msg = composeTransportToSerialMsg(d.getSerialNumber());
                
                return newMessageIterator(d.getSerialNumber(), msg.getBytes(), false);
            }
            
        };
    }
    
    @Override
    protected ADB32Policy newTransportToAnyPolicy() {
        return new ADB32Policy() {

            @Override
            public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
                
                // Follows the same count rules as the usb transport: zero devices fails, one
                // online device is selected, and more than one fails.
                int count = state.getDevicesCount();
                
                if (count == 0) {
                    return newMessageIteratorKeepConnection(FAIL_DEVICE_NOT_FOUND);
                }
                
                if (count == 1) {
                    ARDevice d = state.getOneDevice();
                    
                    if (!d.isOnline()) {
                        return newMessageIteratorKeepConnection(FAIL_UNAUTHORIZED_OR_OFFLINE);
                    }
                    
                    String serial = d.getSerialNumber();
                    String retMsg = composeTransportToSerialMsg(serial);
                    
                    return newMessageIterator(serial, retMsg.getBytes(), false);
                }
                
                return newMessageIteratorKeepConnection(FAIL_MORE_THAN_ONE_DEVICE_OR_EMULATOR);
            }
            
        };
    }
    
    @Override
    protected ADB32Policy newForwardListPolicy() {
        // All four targets answer with the complete forwarder list; the device named in a
        // host-serial request does not filter it.
        return new RequestCommand() {

            // Joins type and value with a colon, e.g. type "tcp" and value "123" give "tcp:123".
            private String formatEndPoint(DoubleForwarder.EndPoint ep) {
                return ep.getType() + ":" + ep.getValue();
            }
            
            // One line per forwarder such as "ABC123 tcp:123 tcp:456\n"; with no forwarders the
            // text is empty and the reply is "OKAY0000".
            public Iterator<TFMessage> formatAnswer(Iterable<DoubleForwarder> forwarders) {
                StringBuilder b = new StringBuilder();
                for (DoubleForwarder df: forwarders) {
                    String fLocal = formatEndPoint(df.getLocalEndPoint());
                    String fRemote = formatEndPoint(df.getRemoteEndPoint());
                    b.append(String.format("%s %s %s\n", df.getDeviceSerial(), fLocal, fRemote));
                }
                String msg = b.toString();
                String ret = "OKAY" + getHexLen(msg) + msg;
                return newMessageIteratorCloseConnection(ret.getBytes());
            }
            
			@Override
			protected Iterator<TFMessage> toDevice(String rawMessage,
					IADBState state) {
				return formatAnswer(state.getDoubleForwarders());
			}

			@Override
			protected Iterator<TFMessage> toEmulator(String rawMessage,
					IADBState state) {
				return formatAnswer(state.getDoubleForwarders());
			}

			@Override
			protected Iterator<TFMessage> toSerial(String rawMessage,
					IADBState state) {
				return formatAnswer(state.getDoubleForwarders());
			}

			@Override
			protected Iterator<TFMessage> toAny(String rawMessage,
					IADBState state) {
				return formatAnswer(state.getDoubleForwarders());
			}
        };
    }
    
    @Override
    protected ADB32Policy newForwardRemoveAllPolicy() {
        return new RequestCommand() {

        	// Clears every forwarder whatever the target prefix, then answers with two OKAY words
        	// and closes.
        	private Iterator<TFMessage> removeAll(IADBState state) {
                state.removeAllDoubleForwarders();
                return newMessageIteratorCloseConnection(OKAYOKAY);
            }
            
			@Override
			protected Iterator<TFMessage> toSerial(String rawMessage,
					IADBState state) {
				return removeAll(state);
			}

			@Override
			protected Iterator<TFMessage> toEmulator(String rawMessage,
					IADBState state) {
				return removeAll(state);
			}

			@Override
			protected Iterator<TFMessage> toDevice(String rawMessage,
					IADBState state) {
				return removeAll(state);
			}

			@Override
			protected Iterator<TFMessage> toAny(String rawMessage,
					IADBState state) {
				return removeAll(state);
			}
            
        };
    }
    
    /**
     * Serves both forward and forward:norebind; only mNoRebind differs, and it decides what
     * happens when the local endpoint is already taken.
     */
    private class ForwardAddRequestCommand extends RequestCommand {

        private final boolean mNoRebind;
        
        public ForwardAddRequestCommand(boolean norebind) {
            mNoRebind = norebind;
        }
        
        //host:forward:tcp:123;tcp:456
        private DoubleForwarder.EndPoint extractTarget(String rawMessage, int index) {
            // "…forward:tcp:1;tcp:2" and "…forward:norebind:tcp:1;tcp:2" both leave "tcp:1;tcp:2"
            // in arr[1]; index 0 then picks "tcp:1", giving EndPoint("tcp", "1"), and index 1
            // picks the remote.
            String[] arr = rawMessage.split("forward:(norebind:)?");
            //we will have tcp:123;tcp:456
            rawMessage = arr[1];
            
            arr = rawMessage.split(";");
            String strEP = arr[index];
            String[] parts = strEP.split(":");
            
            return new DoubleForwarder.EndPoint(parts[0], parts[1]);
        }
        
        public DoubleForwarder.EndPoint extractLocalEndPoint(String rawMessage) {
            return extractTarget(rawMessage, 0);
        }
        
        public DoubleForwarder.EndPoint extractRemoteEndPoint(String rawMessage) {
            return extractTarget(rawMessage, 1);
        }
        
        /**
         * Any exception from the state is turned into the "internal error" failure, and the
         * connection is closed in both cases.
         */
        private Iterator<TFMessage> addInState(IADBState state, ARDevice device,
                DoubleForwarder.EndPoint local, DoubleForwarder.EndPoint remote) {
            try {
                state.addDoubleForwarder(device, local, remote);
                return newMessageIteratorCloseConnection(OKAYOKAY);
            } catch (Exception e) {
                return newMessageIteratorCloseConnection(FAIL_FORWARD);
            }
        }
        
        private Iterator<TFMessage> addDoubleForwarder(String rawMessage, IADBState state, ARDevice device) {
            DoubleForwarder.EndPoint localEP = extractLocalEndPoint(rawMessage);
            DoubleForwarder.EndPoint remoteEP = extractRemoteEndPoint(rawMessage);
            
            // The lookup uses the local endpoint alone, across all devices, so a local port bound
            // for another device also counts as taken.
            DoubleForwarder foundDF = state.findDoubleForwarder(localEP);
            
            if (foundDF == null) {
                return addInState(state, device, localEP, remoteEP);
            }  
            
            /*
             * If reached it means that a double forwarder bound to
             * the <local> endpoint already exists. In this case
             * it depends on mNoRebind
             */
            if (mNoRebind) {
                return newMessageIteratorCloseConnection(FAIL_FORWARD_REBIND);
            }   

            /*
             * Nothing to change if the device and
             * the remote endpoint are the same.
             */
            if (foundDF.same(device.getSerialNumber(), remoteEP)) {
                return newMessageIteratorCloseConnection(OKAYOKAY);
            } 
            
            /*
             *  The remote endpoint or the device is different.
             *  The local endpoint is the same, so the found
             *  double forwarder is replaced.
             */
            state.removeDoubleForwarder(foundDF);
            
            // The old entry was removed before this call, so it is gone even when this add throws
            // and the reply is FAIL_FORWARD.
            return addInState(state, device, localEP, remoteEP);
        }
        
		@Override
		protected Iterator<TFMessage> toSerial(String rawMessage,
				IADBState state) {
		    
		    // Splitting on ":forward" also works for the norebind form, since the device part
		    // comes before either command.
		    String identifier = extractIdentifierFromRequest(rawMessage, "forward");
		    
		    ARDevice d = state.getDevice(identifier);
		    
		    if (d == null) {
		        // An unknown serial gets the fixed "(null)" failure rather than one naming the
		        // serial.
		        return newMessageIteratorCloseConnection(FAIL_DEVICE_NOT_FOUND);
		    }
		    
			return addDoubleForwarder(rawMessage, state, d);
		}

		@Override
		protected Iterator<TFMessage> toEmulator(String rawMessage,
				IADBState state) {
			// Emulator targets are always answered with "no devices found", whatever the state
			// holds.
			return newMessageIteratorCloseConnection(FAIL_NO_DEVICES_FOUND);
		}

		@Override
		protected Iterator<TFMessage> toDevice(String rawMessage,
				IADBState state) {
			return doCommand(rawMessage, state);
		}

		@Override
		protected Iterator<TFMessage> toAny(String rawMessage,
				IADBState state) {
            return doCommand(rawMessage, state);
		}

		/**
		 * The count includes offline devices; a single device gets the forwarder whatever its
		 * online state.
		 */
		private Iterator<TFMessage> doCommand(String rawMessage, IADBState state) {
			int count = state.getDevicesCount();
			
			if (count == 0) {
				return newMessageIteratorCloseConnection(FAIL_DEVICE_NOT_FOUND);
			}
			
			if (count == 1) {
				return addDoubleForwarder(rawMessage, state, state.getOneDevice());
			}
			
			return newMessageIteratorCloseConnection(FAIL_MORE_THAN_ONE_DEVICE);
		}
    }
    
    @Override
    protected ADB32Policy newForwardAddPolicy() {
        return new ForwardAddRequestCommand(false);
    }
    
    @Override
    protected ADB32Policy newForwardAddNoRebindPolicy() {
        return new ForwardAddRequestCommand(true);
    }
    
    @Override
    protected ADB32Policy newForwardRemovePolicy() {
        return new RequestCommand() {

        	//Extracts the <local> terminal of the forward rule.
            private DoubleForwarder.EndPoint extractLocal(String rawMessage) {
                // "…killforward:tcp:11234" splits into arr[1] = "tcp:11234", giving
                // EndPoint("tcp", "11234").
                String[] arr = rawMessage.split("killforward:");
                String strLocal = arr[1]; //tcp:11234

                String[] arrLocal = strLocal.split(":");
                return new DoubleForwarder.EndPoint(arrLocal[0], arrLocal[1]);
            }
            
            private Iterator<TFMessage> removeDoubleForwarder(String rawMessage, IADBState state, ARDevice device) {
                DoubleForwarder.EndPoint local = extractLocal(rawMessage);
                
                // Unlike forward add, this lookup is scoped to the given device, so a forwarder on
                // the same local endpoint for another device is not removed.
                DoubleForwarder found = state.findDoubleForwarder(device, local);
                
                if (found == null) {
                    return newMessageIteratorCloseConnection(FAIL_LISTENER_NOT_FOUND);
                }
                
                state.removeDoubleForwarder(found);
                return newMessageIteratorCloseConnection(OKAYOKAY);
            }
            
            // Follows the same count rules as forward add: zero devices fails, one device is used,
            // and more than one fails.
            private Iterator<TFMessage> doCommand(String rawMessage, IADBState state) {
    		    
    			int count = state.getDevicesCount();
    			
    			if (count == 0) {
    				return newMessageIteratorCloseConnection(FAIL_DEVICE_NOT_FOUND);
    			}
    			
    			if (count == 1) {
    				return removeDoubleForwarder(rawMessage, state, state.getOneDevice());
    			}
    			
    			return newMessageIteratorCloseConnection(FAIL_MORE_THAN_ONE_DEVICE);
    		}
            
            @Override
            protected Iterator<TFMessage> toSerial(String rawMessage,
                    IADBState state) {
                // The identifier is the text between "host-serial:" and ":killforward".
                String identifier = extractIdentifierFromRequest(rawMessage, "killforward");
                
                ARDevice d = state.getDevice(identifier);
                
                if (d == null) {
                    return newMessageIteratorCloseConnection(FAIL_DEVICE_NOT_FOUND);
                }
                
                return removeDoubleForwarder(rawMessage, state, d);
            }

            @Override
            protected Iterator<TFMessage> toEmulator(String rawMessage,
                    IADBState state) {
                return newMessageIteratorCloseConnection(FAIL_NO_DEVICES_FOUND);
            }

            @Override
            protected Iterator<TFMessage> toDevice(String rawMessage,
                    IADBState state) {
                return doCommand(rawMessage, state);
            }

            @Override
            protected Iterator<TFMessage> toAny(String rawMessage,
                    IADBState state) {
                return doCommand(rawMessage, state);
            }
            
        };
    }
    
    @Override
    protected ADB32Policy newGetSerialnoPolicy() {
        return new RequestCommand() {

            // Only a single online device yields its serial, e.g. "ABC123" gives "OKAY0006ABC123";
            // a lone offline device, no device or several devices all give "unknown".
            private Iterator<TFMessage> doCommand(String rawMessage, IADBState state) {
                int count = state.getDevicesCount();
                
                if (count == 1) {
                    ARDevice d = state.getOneDevice();
                    if (d.isOnline()) {
                        String serial = d.getSerialNumber();
                        String msg = "OKAY" + getHexLen(serial) + serial;
                        return newMessageIteratorCloseConnection(msg.getBytes());
                    }
                    //the only device is not online
                    return newMessageIteratorCloseConnection(OKAY0007UNKNOWN);
                }
                
                //for 0 or more than 1 device the answer is "unknown"
                return newMessageIteratorCloseConnection(OKAY0007UNKNOWN);
            }
            
			@Override
			protected Iterator<TFMessage> toDevice(String rawMessage,
					IADBState state) {
				return doCommand(rawMessage, state);
			}

			@Override
			protected Iterator<TFMessage> toEmulator(String rawMessage,
					IADBState state) {
				// Emulator targets always get "unknown".
				return newMessageIteratorCloseConnection(OKAY0007UNKNOWN);
			}

			@Override
			protected Iterator<TFMessage> toSerial(String rawMessage,
					IADBState state) {
                // Unlike the usb and any targets, a known serial is returned even when its device
                // is offline.
                String identifier = extractIdentifierFromRequest(rawMessage, "get-serialno");
                ARDevice d = state.getDevice(identifier);
                
                if (d == null) {
                    return newMessageIteratorCloseConnection(OKAY0007UNKNOWN);
                }
				
                String msg = "OKAY" + getHexLen(d.getSerialNumber()) + d.getSerialNumber();
                return newMessageIteratorCloseConnection(msg.getBytes());
			}

			@Override
			protected Iterator<TFMessage> toAny(String rawMessage,
					IADBState state) {
				return doCommand(rawMessage, state);
			}
            
        };
    }
    
    @Override
    protected ADB32Policy newGetStatePolicy() {
        return new RequestCommand() {
           
            // Exactly one device is required; any other count answers "unknown".
            private Iterator<TFMessage> doCommand(String rawMessage, IADBState state) {
                int count = state.getDevicesCount();
                
                if (count != 1) {
                    //for 0 or more than 1 device
                    return newMessageIteratorCloseConnection(OKAY0007UNKNOWN);
                }
                
                ARDevice d = state.getOneDevice();
                
                // An online device answers "OKAY0006device" (6 = length of "device"); offline or
                // unauthorized ones answer "unknown".
                byte[] msg = d.isOnline() ? OKAY_STATE_DEVICE_ONLINE : OKAY0007UNKNOWN;
                return newMessageIteratorCloseConnection(msg);
            }
            
			@Override
			protected Iterator<TFMessage> toDevice(String rawMessage,
					IADBState state) {
				return doCommand(rawMessage, state);
			}

			@Override
			protected Iterator<TFMessage> toEmulator(String rawMessage,
					IADBState state) {
				return newMessageIteratorCloseConnection(OKAY0007UNKNOWN);
			}

			@Override
			protected Iterator<TFMessage> toSerial(String rawMessage,
					IADBState state) {
			    
			    String identifier = extractIdentifierFromRequest(rawMessage, "get-state");
			    ARDevice d = state.getDevice(identifier);
			    
			    if (d == null) {
			        //unknown device
			        return newMessageIteratorCloseConnection(OKAY0007UNKNOWN);
			    }
			    
                // The named device is reported as "device" only while online, otherwise as
                // "unknown".
                byte[] msg = d.isOnline() ? OKAY_STATE_DEVICE_ONLINE : OKAY0007UNKNOWN;
                return newMessageIteratorCloseConnection(msg);
			}

			@Override
			protected Iterator<TFMessage> toAny(String rawMessage,
					IADBState state) {
				return doCommand(rawMessage, state);
			}
        };
    }
    
    /**
     * Supplies the four prefix tests, one per RequestPolicyDefinition constant, that classify a
     * request by its target; subclasses implement toDevice, toEmulator, toSerial and toAny.
     */
    private abstract class RequestCommand extends ADBRequestPolicy
        implements ADB32Policy {
        
        protected boolean isToDevice(String rawMessage) {
            return RequestPolicyDefinition.TO_DEVICE.isMe(rawMessage);
        }

		protected boolean isToEmulator(String rawMessage) {
            return RequestPolicyDefinition.TO_EMULATOR.isMe(rawMessage);
		}

		protected boolean isToSerial(String rawMessage) {
		    return RequestPolicyDefinition.TO_SERIAL.isMe(rawMessage);
		}

		protected boolean isToAny(String rawMessage) {
            return RequestPolicyDefinition.TO_ANY.isMe(rawMessage);
		}
    }
    
    @Override
    protected ADB32Policy newDefaultPolicy() {
        // Any unrecognised request is answered with an empty FAIL frame, and the connection is
        // closed.
        return new ADB32Policy() {

            @Override
            public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
                //return FAILED
                return newMessageIteratorCloseConnection(FAIL0000);
            }
            
        };
    }
    
    /**
     * Reply stream for wait-for requests on usb or any targets; it ends after a closing OKAY once
     * the state reports at least one online device.
     */
    private class WaitForDeviceIterator extends TBlockingMessageIterator implements ADBStateChange {

        private final IADBState mState;
        /**
         * True while no online device has been seen; hasNext keeps reporting more replies until it
         * clears.
         */
        private boolean wait = true;
        
        public WaitForDeviceIterator(IADBState state) {
            mState = state;
            
            // Only online devices count here, unlike the count checks in the policies that create
            // this iterator.
            wait = mState.getOnlineDevicesCount() == 0;
            
            if (wait) {
                // The acknowledging OKAY is queued first so the client gets it before any closing
                // reply; registration then makes state changes call onStateChange.
                put(OKAY_MESSAGE_KEEP_CONNECTION);
                state.addListener(this);
                onStateChange(); // a device may have come online before the listener was added
            } else {
                put(OKAYOKAY_MESSAGE_CLOSE_CONNECTION);   
            }
        }
        
        /**
         * Synchronized together with hasNext so that wait and the queue change as one step; the
         * wait check makes a second call after completion do nothing, so the closing OKAY is
         * queued once only.
         */
        @Override
        public synchronized void onStateChange() {
            //stop listening once a device is online
            if (wait && mState.getOnlineDevicesCount() > 0) {
                mState.removeListener(this);
                wait = false;
                put(OKAY_MESSAGE_CLOSE_CONNECTION);
            }
        }

        /**
         * True while replies are queued or the wait is still open, so a consumer keeps polling
         * until the closing OKAY has been taken.
         */
        @Override
        public synchronized boolean hasNext() {
            return !isEmpty() || wait;
        }
        
    }
    
    @Override
    protected ADB32Policy newWaitForDeviceToAnyPolicy() {
        return new ADB32Policy() {

            @Override
            public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
                // More than one known device, online or not, fails at once; zero or one device
                // starts waiting.
                if (state.getDevicesCount() > 1) {
                    return newMessageIteratorCloseConnection(OKAYFAIL_MORE_THAN_ONE_DEVICE_OR_EMULATOR);
                }
                
                return new WaitForDeviceIterator(state);
            }
            
        };
    }
    
    @Override
    protected ADB32Policy newWaitForDeviceToEmulatorPolicy() {
        //just discard the connection if we are requested to wait
        //for an emulator to show up.
        return new ADB32Policy() {

            @Override
            public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
                // Answers with two OKAY words at once and closes, without waiting for any
                // emulator.
                return newMessageIteratorCloseConnection(OKAYOKAY);
            }
            
        };
    }
    
    @Override
    protected ADB32Policy newWaitForDeviceToDevicePolicy() {
        return new ADB32Policy() {

            @Override
            public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
                // Same as the any-target wait, but the failure text says "more than one device"
                // only.
                if (state.getDevicesCount() > 1) {
                    return newMessageIteratorCloseConnection(OKAYFAIL_MORE_THAN_ONE_DEVICE);
                }
                
                return new WaitForDeviceIterator(state);
            }
            
        };
    }
    
    /**
     * Like WaitForDeviceIterator, but it waits for one identifier to be online instead of any
     * device.
     */
    private class WaitForSerialIterator extends TBlockingMessageIterator implements ADBStateChange {

        private final IADBState mState;
        private final String mTargetIdentifier;
        private boolean wait = true;
        
        public WaitForSerialIterator(IADBState state, String identifier) {
            mState = state;
            mTargetIdentifier = identifier;
            // The identifier is checked through the state, so waiting starts only when that device
            // is not yet online.
            wait = !mState.isDeviceOnline(mTargetIdentifier);
            //wait only if the device is not ready yet
            if (wait) {
                put(OKAY_MESSAGE_KEEP_CONNECTION);
                state.addListener(this);
                onStateChange(); // a device may have come online before the listener was added
            } else {
                put(OKAYOKAY_MESSAGE_CLOSE_CONNECTION);
            }
        }
        
        @Override
        public synchronized void onStateChange() {
            //finish once the device with the given
            //identifier is online
            if (wait && mState.isDeviceOnline(mTargetIdentifier)) {
                mState.removeListener(this);
                wait = false;
                put(OKAY_MESSAGE_CLOSE_CONNECTION);
            }
        }

        @Override
        public synchronized boolean hasNext() {
            return !isEmpty() || wait;
        }
        
    }
    
    @Override
    protected ADB32Policy newWaitForDeviceToSerialPolicy() {
        return new ADB32Policy() {

            @Override
            public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
                //host-serial:<serial>:wait-for-any[-device]
                String identifier = extractIdentifierFromRequest(rawMessage, "wait-for-any");
                    
                // Splitting on ":wait-for-any" also serves the "-device" form, since only the text
                // before the command is used.
                return new WaitForSerialIterator(state, identifier);
            }
            
        };
    }
    
    @Override
    protected ADB32Policy newCheckFeaturePolicy() {
        return new ADB32Policy() {

            @Override
            public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
                // Every feature check gets an OKAY with an empty payload.
                return newMessageIteratorCloseConnection(OKAY0000);
            }
            
        };
    }
    
    @Override
    protected ADB32Policy newGetDevPathPolicy() {
        return new ADB32Policy() {

            @Override
            public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
                // The device path is always reported as "unknown", whatever the target.
                return newMessageIteratorCloseConnection(OKAY0007UNKNOWN);
            }
            
        };
    }
    
    @Override
    protected ADB32Policy newFeaturesPolicy() {
        return new ADB32Policy() {

            @Override
            public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
                // The feature list is always empty ("OKAY0000") for every target form.
                return newMessageIteratorCloseConnection(OKAY0000);
            }
        };
    }
    
    @Override
    protected ADB32Policy newConnectPolicy() {
        return new ADB32Policy() {
            
			@Override
			public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
				// Connecting a device over the network is always refused with an empty FAIL frame.
				return newMessageIteratorCloseConnection(FAIL0000);
			}
		};
    }
    
    @Override
    protected ADB32Policy newDisconnectPolicy() {
        return new ADB32Policy() {
            
            @Override
            public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
                // Disconnect requests are refused the same way as connect.
                return newMessageIteratorCloseConnection(FAIL0000);
            }
        };
    }
    
    /**
     * The version check comes first, then the cached predicates in declaration order, then the
     * predicates whose policies are built per call, and finally the default FAIL policy.
     */
    @Override
    public ADB32Policy parse(String rawMessage) {
        
        if (PolicyPredicate.VERSION.isMe(rawMessage)) {
            return mVersionPolicy;
        }
        
        /**
         * Message policies stored in a cache
         */
        
        for (PolicyPredicate cd: mCache.keySet()) {
            // The first matching key wins, so declaration order decides overlaps such as the
            // norebind and plain forward patterns.
            if (cd.isMe(rawMessage)) {
                return mCache.get(cd);
            }
        }
        /**
         * Track devices policy is not cached since
         * we can have several trackers open at a time.
         */
        if (PolicyPredicate.TRACK_DEVICES.isMe(rawMessage)) {
            // A fresh policy per request, since several device trackers can be open at the same
            // time.
            return newTrackDevicesPolicy();
        }
        
        /**
         * Wait for device policies are not cached since
         * we can have several of them open at a time.
         */
        if (PolicyPredicate.REQUEST_WAIT_FOR_DEVICE_TO_ANY.isMe(rawMessage)) {
            // A fresh policy per request, because each wait holds its own iterator and listener.
            return newWaitForDeviceToAnyPolicy();
        }
        
        // Matches "host-serial:<id>:wait-for-any" and "…wait-for-any-device"; none of the cached
        // serial patterns match these, so they reach this branch.
        if (PolicyPredicate.REQUEST_WAIT_FOR_DEVICE_TO_SERIAL.isMe(rawMessage)) {
            //an instance of policy must be created for each time
            //the parse function is called.
            return newWaitForDeviceToSerialPolicy();
        }
        
        // Checked after the serial form; a usb wait request never matches any earlier predicate,
        // so it reaches this branch.
        if (PolicyPredicate.REQUEST_WAIT_FOR_DEVICE_TO_DEVICE.isMe(rawMessage)) {
            return newWaitForDeviceToDevicePolicy();
        }
        
        /**
         * Default policy always FAILED
         */
        return mDefaultPolicy;
    }
}
