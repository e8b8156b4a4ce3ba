/*
 * Represents one adb device reached through an AgentManagementService. It holds the device's
 * serial, its purpose, its online status and the remote address, port and path used to reach it.
 * Qualifier lookups run adb shell getprop through the service, but only while the device is
 * online, and cache each prefixed answer per property. Status setters notify the shared ADBState
 * only on a real change of value. The forward methods create and remove the adb forward rules that
 * DoubleForwarder relies on.
 */
package daemon.android;

import com.experitest.cloudagent.api.AgentManagementService;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ARDevice{
	
	public enum RemotePurpose {
		NON,DEBUG,APPIUM
	};
	private enum ArStatus {
		ONLINE,OFFLINE,UNAUTHORIZED
	};
	private enum QUALIFIERS{
		DEVICE("device:","ro.product.device"),
		MODEL("model:","ro.product.model"),
		PRODUCT("product:","ro.product.name");
		
		public final String PREFIX;
		public final String PROP_NAME;
		
		private QUALIFIERS(String pr,String name){
			PREFIX = pr;
			PROP_NAME = name;
		}
	};
	private Logger mLog = Logger.getLogger(ARDevice.class);
	private RemotePurpose mPurpose = RemotePurpose.DEBUG;
	private ArStatus mStatus = ArStatus.ONLINE;
	/**
	 * Notified through fireOnChange each time setStatus actually changes mStatus.
	 */
	private ADBState  mState;
	private final String mRemoteAddress;
	private int mRemotePort;
        private String remotePath;
	private final String mSerialNumber;
	/**
	 * Lazy cache keyed by getprop property name; the stored values already carry the qualifier
	 * prefix, e.g. "model:Pixel_5".
	 */
	private Map<String,String> mQualifiers = new HashMap<String,String>();
	private AgentManagementService mService;
        private boolean secured;
	/**
	 * The status is not a parameter: every new device starts ONLINE, as set in the field
	 * initializer.
	 */
	public ARDevice(String serialNumber,RemotePurpose pur,AgentManagementService service,ADBState adbState,String remoteAddress,int remotePort,String remotePath,boolean secured){
		mSerialNumber=serialNumber;
		mPurpose = pur;
		mState=adbState;
		mRemoteAddress = remoteAddress;
		mRemotePort = remotePort;
		mService = service;
                this.remotePath = remotePath;
                this.secured = secured;
	}
	
	public boolean isSecured() {
		return secured;
	}

	/**
	 * Runs "adb -s <serial> shell getprop <name>" with a 10 s timeout, then trims the output and
	 * turns spaces into underscores, so " Pixel 5 " becomes "Pixel_5". Any failure is logged and
	 * yields null instead of throwing.
	 */
	private String getProperty(String propertyName) {
		try{
			String prop= mService.runAdbShell(10000,"-s",getSerialNumber(),"shell","getprop",propertyName);
			return prop.trim().replace(' ',  '_');
		} catch(Exception e){
			mLog.warn("Failed to get property from shell getprop: "+propertyName);
			return null;
		}
	}

	public boolean isForDebug(){
		return mPurpose == RemotePurpose.DEBUG;
	}
	
	public boolean isForAppium(){
		return mPurpose == RemotePurpose.APPIUM;
	}
	
	/**
	 * The other device's serial passes through getSerialNumber, so a null serial on that side is
	 * compared as "".
	 */
	public boolean sameSerial(final ARDevice _d){
		if (_d == null)
			return false;
		return sameSerial(_d.getSerialNumber());
	}
	
	public boolean sameSerial(final String otherSerial){
		return mSerialNumber == null ? otherSerial == null : mSerialNumber.equals(otherSerial); 
	}
	
	@Override
	public String toString(){
		return mSerialNumber+" (" + mPurpose + ','+mStatus+')';
	}
	
	/**
	 * Equality depends only on the serial, so two devices with different purposes or ports but the
	 * same serial are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if ( (obj==null) || !(obj instanceof ARDevice) )
			return false;

		if (obj == this)
			return true;
		
        ARDevice  d = (ARDevice)obj;
        return sameSerial(d);
	}

	
	/**
	 * Never returns null: a missing serial is reported as "", which is also what the adb "-s"
	 * arguments receive.
	 */
	public String getSerialNumber(){
		return mSerialNumber==null?"": mSerialNumber;
	}
	
	/**
	 * Asks the service for a free host port and runs "adb forward tcp:<free> <type>:<value>". For
	 * example, free port 5123 and a remote endpoint jdwp/1234 give "forward tcp:5123 jdwp:1234".
	 * Failures from runAdbShell propagate to the caller. The returned endpoint must later be
	 * passed to removeRemoteEndPoint to undo the rule.
	 */
	public DoubleForwarder.EndPoint createRemoteInnerForwarder(DoubleForwarder.EndPoint remoteEndPoint) {
		int freePort = mService.getFreePort();
		DoubleForwarder.EndPoint innerEndPoint = new DoubleForwarder.EndPoint("tcp",String.valueOf(freePort));
		String innerSpec = innerEndPoint.getType()+':'+innerEndPoint.getValue();
		String remoteSpec = remoteEndPoint.getType()+':'+remoteEndPoint.getValue();
		mService.runAdbShell(10000, "-s",getSerialNumber(),"forward",innerSpec,remoteSpec);
		return innerEndPoint;
	}
	
	/**
	 * Removes one adb forward rule by its local spec, with a longer 60 s timeout than the create
	 * call.
	 */
	public void removeRemoteEndPoint(DoubleForwarder.EndPoint endPoint) {
		mService.runAdbShell(60000, "-s",getSerialNumber(),"forward","--remove",endPoint.getType()+':'+endPoint.getValue());
	}
	public String getRemoteAddress(){
		return mRemoteAddress;
	}
	
	public int getRemotePort(){
		return mRemotePort;
	}

	public String getRemotePath() {
		return remotePath;
	}

	/**
	 * Static, so it can be called before any device exists; every failure becomes a
	 * RuntimeException carrying only a fixed message.
	 */
	public static String getRemoteAdbVersion(AgentManagementService service){
		try{
			String v = service.runAdbShell(60000,"version");
			return v.trim();
		} catch(Exception e){
			throw new RuntimeException("Failed to get adb version from remote host machine");
		}
	}
	
	/**
	 * Returns the same value as getRemotePort.
	 */
	public int getRemoteInnerPort(){
		try{
			return mRemotePort;
		} catch(Exception e){
			mLog.error("Failed to get remote android port",e);
			return -1;
		}
	}
	
	public boolean isOnline(){
		return mStatus == ArStatus.ONLINE;
	}
	public boolean isOffline(){
		return mStatus == ArStatus.OFFLINE;
	}
	public boolean isUnauthorized(){
		return mStatus == ArStatus.UNAUTHORIZED;
	}
	
	/**
	 * A null or unchanged status is ignored, so ADBState listeners fire only on real transitions.
	 */
	private void setStatus(ArStatus newStatus){
		if (newStatus== null || mStatus==newStatus)
			return;
		mStatus = newStatus;
		mState.fireOnChange();
	}
	
	public void setOnline(){
		setStatus(ArStatus.ONLINE);
	}
	
	public void setOffline(){
		setStatus(ArStatus.OFFLINE);
	}
	public void setUnauthorized(){
		setStatus(ArStatus.UNAUTHORIZED);
	}

	/**
	 * Returns the qualifier as the adb shell getprop ro.product.device, prefixed with "device:".
	 * @return device qualifier or an empty string if device is not online
	 */
	public String getDeviceQualifier(){
		return getQualifier(QUALIFIERS.DEVICE);
	}
	
	public String getModelQualifier(){
		return getQualifier(QUALIFIERS.MODEL);
	}
	
	public String getProductQualifier(){
		return getQualifier(QUALIFIERS.PRODUCT);
	}
	
	/**
	 * Returns "" while the device is not online, and the bare prefix when getprop fails. Otherwise
	 * it returns the cached prefix+value. For example, model "Pixel 5" gives "model:Pixel_5".
	 */
	private String getQualifier(QUALIFIERS q){
		if (q== null || !isOnline())
			return "";
		if(!mQualifiers.containsKey(q.PROP_NAME)){
			String res= getProperty(q.PROP_NAME);
			if (res == null)
				return q.PREFIX; // not kept: a failed read is asked again
			mQualifiers.put(q.PROP_NAME,q.PREFIX+res);
		}
		return mQualifiers.get(q.PROP_NAME);
	}
	
	/**
	 * Compares exactly, so _id must include the prefix, e.g. "device:sailfish". On first use each
	 * getter may run an adb call.
	 */
	private boolean hasQualifier(String _id){
		return (getDeviceQualifier() .equals(_id) ||
			getModelQualifier().equals(_id) ||      
			getProductQualifier().equals(_id));
	}
	
	/**
	 * The serial is tested first; qualifier lookups, which may call adb, run only when the serial
	 * does not match.
	 */
	public boolean hasIdentifier(String _id){
		return (sameSerial(_id)   || // compare with serial
			hasQualifier(_id));  // Compare with qualifier
	}
}
