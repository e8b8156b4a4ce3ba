/*
 * Process-wide singleton that scans channel traffic for the ASCII bytes "jdwp:". The first channel
 * whose data holds them becomes the tracked JDWP channel. Later channels showing the same bytes
 * are logged, closed via a Netty close event and reported as rejected. Checker ties one channel to
 * these checks, and remove untracks a channel so another one can take its place.
 */
package daemon.android;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.Channels;

public class JdwpTracker  {
	
	public static class Checker{
		public Checker(Channel ch) {
			mChannel = ch;
		}
		private final Channel mChannel;
		private boolean mPassed = true;
		
		/**
		 * Each call overwrites mPassed, so isOk reflects only the latest check.
		 */
		public boolean check(byte[] arr){
			mPassed = JdwpTracker.getInstance().checkByteArray(arr, mChannel);
			return mPassed;
		}
		
		public boolean isOk(){
			return mPassed;
		}
	}
	private static final byte[] JDWP_PREFIX = "jdwp:".getBytes();
	private static final Logger _log = Logger.getLogger(JdwpTracker.class);
	private static JdwpTracker msInstance=null;
	private final Set<Channel> jdwpRelated = new HashSet<Channel>();
	
	/**
	 * Lazy creation with a second null test inside the class lock, so concurrent first callers
	 * build only one instance.
	 */
	public static JdwpTracker getInstance(){
		if (msInstance==null)
			synchronized(JdwpTracker.class){
				if(msInstance == null)
					msInstance = new JdwpTracker();
			}
		return msInstance;
	}
	
	public void remove(Channel ch){
		synchronized(jdwpRelated){
			jdwpRelated.remove(ch);
		}
	}
	/**
	 * Arrays shorter than the prefix pass without scanning, as do channels that are already
	 * tracked.
	 */
	private boolean checkByteArray(byte[] arr,Channel ch){
		if (arr.length < JDWP_PREFIX.length)
			return true;
		synchronized(jdwpRelated){
			if(jdwpRelated.contains(ch))
				return true; // Channel is already tracked as JDWP-related
		}
		int matched = 0;
		// Streaming match. On a mismatch the count restarts at 1 if the byte is 'j', else 0. For
		// "jjdwp:" the second 'j' fails against 'd', the count resets to 1, and "dwp:" then
		// completes the match.
		for (int i=0;i< arr.length; i++){
			if(arr[i]==JDWP_PREFIX[matched]){
				++matched;
				if( matched == JDWP_PREFIX.length)
					return onHit(ch, arr);
			}else{
				matched = arr[i] == JDWP_PREFIX[0] ? 1 : 0;
			}
		}
		return true;
	}
	
	/**
	 * With an empty set, the hitting channel claims the slot; a channel already in the set passes.
	 * Otherwise the channel is closed and false is returned. The lock is released before the log
	 * line and the close event.
	 */
	private boolean onHit(Channel ch,byte[] arr) {
		StringBuilder sb; 
		synchronized(jdwpRelated){
			if (jdwpRelated.isEmpty()){
				jdwpRelated.add(ch);
				return true;
				}
			if (jdwpRelated.contains(ch))
					return true;
			sb = new StringBuilder("Closing a JDWP-related channel ").append(ch).append(" to save the existing: {"); //$NON-NLS-1$
			listRelated(sb);
		}
		sb.append("} because of message: '").append(new String(arr)).append('\''); //$NON-NLS-1$
		_log.warn(sb);
		Channels.fireChannelClosed(ch);
		return false;
	}
	/**
	 * Iterates the HashSet directly, so callers must hold the jdwpRelated lock, as onHit does.
	 */
	private void listRelated(StringBuilder sb) {
		String delimiter = ""; //$NON-NLS-1$
		for(Channel ch : jdwpRelated){
			sb.append(delimiter).append(ch);
			delimiter = ", "; //$NON-NLS-1$
		}
	}
}
