/*
 * Reaches a device endpoint through two chained hops. The first is an adb forward on the remote
 * host from a free TCP port to the device endpoint. The second is a local SimpleForwarder from a
 * local port to that inner port at the device's remote address. start must create the remote hop
 * first, because the local hop needs the inner port it returns; stop tears the hops down in
 * reverse order. EndPoint is a type/value pair that adb commands receive as "type:value".
 */
package daemon.android;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class DoubleForwarder implements IDoubleForwarder<String, String> {
	
	/**
	 * Equal when both type and value match, with nulls compared safely through same.
	 */
	public static class EndPoint implements IDoubleForwarder.IEndPoint<String, String>{
		private final String mType; 
		private final String mValue;

		@Override
		public String getType() {
			return mType;
		}
		
		@Override
		public String getValue() {
			return mValue;
		}
		
		public EndPoint(String type,String value) {
			mType=type;
			mValue=value;
		}

		@Override
		public boolean equals(Object obj) {
			if ( (obj==null) || !(obj instanceof EndPoint) )
				return false;

			if (this == obj)
				return true;

			EndPoint other = (EndPoint)obj;
			return same(mType, other.mType) &&
					same(mValue, other.mValue); 
		}
	};

	/**
	 * Null-safe equality shared by both equals methods and the same overloads.
	 */
	private static boolean same(Object o1,Object o2){
		return o1 == null ? o2 == null : o1.equals(o2);
	}
	private Logger mLog = Logger.getLogger(DoubleForwarder.class);
	private final ARDevice mRDevice;
	private final EndPoint mLocalEP;
	private final EndPoint mRemoteEP;
	private SimpleForwarder mLocalForwarder;
	/**
	 * Set by startRemoteADBForwarder; it stays null until that call succeeds.
	 */
	private EndPoint mRemoteInnerListenEP;
	
	public DoubleForwarder(ARDevice dev,EndPoint localEP,EndPoint remoteEP) {
		mRDevice = dev;
		mLocalEP = localEP;
		mRemoteEP = remoteEP;
	}
	
	@Override
	public boolean equals(Object obj) {
		if ( (obj==null) || !(obj instanceof DoubleForwarder) )
			return false;

		if (this == obj)
			return true;

		DoubleForwarder other = (DoubleForwarder)obj;
		// Identity is the device (compared by serial) plus the local and remote endpoints; the
		// inner port and the forwarder state are ignored.
		return same(mRDevice, other.mRDevice) &&
				same(mLocalEP, other.mLocalEP) &&
				same(mRemoteEP, other.mRemoteEP); 
	}
	
	@Override
	public void start() {
		// If the adb forward fails, the error is logged and no local forwarder is started; start
		// still returns normally.
		if(!startRemoteADBForwarder()){
			return;
		}
		startLocalForwarder();
	}

	@Override
	public void stop() {
		// Each step catches and logs its own exceptions, so the remote rule is still removed when
		// closing the local forwarder fails, for instance when mLocalForwarder was never created.
		stopLocalForwarder();
		stopRemoteADBForwarder();
	}
	

	@Override
	public EndPoint getLocalEndPoint() {
		return mLocalEP;
	}

	@Override
	public EndPoint getRemoteEndPoint() {
		return mRemoteEP;
	}

	private void stopLocalForwarder() {
		try{
			mLocalForwarder.close();
		}catch(Exception e){
			mLog.error("Failed to stop local forwarder", e);
			}
	}
	private void stopRemoteADBForwarder() {
		try{mRDevice.removeRemoteEndPoint(mRemoteInnerListenEP);}catch(Exception e){mLog.error("Failed to stop remote adb forwarder", e);}
	}
	
	private boolean startRemoteADBForwarder() {
		try {
			mRemoteInnerListenEP = mRDevice.createRemoteInnerForwarder(mRemoteEP);
			return true;
		} catch (Exception e) {
			mLog.error("Failed to start remote forwarder",e);
			return false;
		}
	}
	private void startLocalForwarder() {

		// For serial "abc" and local endpoint tcp/8700, the tunnel name is "abc:tcp:8700". The
		// local endpoint value must be a decimal port number.
		String tunnelName = mRDevice.getSerialNumber()+':'+mLocalEP.getType()+':'+mLocalEP.getValue();
		int localPort = Integer.parseInt(mLocalEP.mValue);
		String remoteAddress = mRDevice.getRemoteAddress();
		int remotePort = mRDevice.getRemotePort();
		// The port of the adb forward made in startRemoteADBForwarder, so this method must run
		// after that call has succeeded.
		int remoteInnerPort = Integer.parseInt(mRemoteInnerListenEP.getValue());
		try {
			mLocalForwarder = new SimpleForwarder(tunnelName,localPort, remoteAddress, remotePort, remoteInnerPort, mRDevice.getRemotePath(), mRDevice.isSecured());

		} catch (UnknownHostException e) {
			mLog.error("Failed to start local forwarder",e);
			return;
		}
		
		try {
			// An IOException is only logged; mLocalForwarder stays assigned, so a later stop still
			// closes it.
			mLocalForwarder.run();
		} catch (IOException e) {
			mLog.error("Failed to start local forwarder",e);
			return;
		}
	}

	/**
	 * Matches on device serial and remote endpoint only; the local endpoint is ignored.
	 */
	public boolean same(String serial,EndPoint remoteEP){
		return same(mRDevice.getSerialNumber(), serial) && same(mRemoteEP, remoteEP);
	}
	
	@Override
	public String getDeviceSerial() {
		return mRDevice.getSerialNumber();
	}

	/**
	 * Matches on the local endpoint alone, regardless of device.
	 */
	public boolean same(EndPoint local) {
		return same(mLocalEP,local);
	}
}
