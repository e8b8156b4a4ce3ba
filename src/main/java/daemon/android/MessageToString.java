/*
 * Renders a Netty buffer's readable bytes as text for logging without consuming them. Printable
 * ASCII, CR, LF and tab are copied; other bytes become \xNN hex. Messages over 20 bytes are
 * replaced by a "Binary message" summary once too many non-printable bytes appear. Messages of up
 * to 20 bytes first go to an optional JDWP Checker and yield "" when it rejects them.
 */
package daemon.android;

import org.jboss.netty.buffer.ChannelBuffer;

public abstract class MessageToString {
	private static final int MAX_UNCHECKED_MESSAGE_LENGTH = 20;
	private static final double ABRACADABRA_SYMBOLS_THRESHOLD = 0.3;
	public static String channelBufferToString(ChannelBuffer msg){
		return channelBufferToString(msg, null);
	}
	public static String channelBufferToString(ChannelBuffer msg,JdwpTracker.Checker jdwp){
		byte[] arr = new byte[msg.readableBytes()];
		// Reads from readerIndex without moving it, so the buffer stays intact for the real
		// consumer.
		msg.getBytes(msg.readerIndex(), arr);
		StringBuffer sb = new StringBuffer(arr.length * 4);
		
		if(arr.length > MAX_UNCHECKED_MESSAGE_LENGTH) {
			// For a 21-byte message the limit is ceil(6.3) = 7, so the seventh non-printable byte
			// returns the summary.
			int nAbracadabraBytes = 0, maxAbracadabraBytes = (int)Math.ceil(ABRACADABRA_SYMBOLS_THRESHOLD * arr.length);
			for (int i = 0; i < arr.length; ++i) {
				byte b = arr[i];
				if(isBytePresentationStraight(b)) {
					sb.append((char)b);
				} else {
					++nAbracadabraBytes;
					if(nAbracadabraBytes >= maxAbracadabraBytes) {
						return "Binary message of length=" + arr.length;
					}
					// Byte 0x05 becomes "\x05" and byte 0xFF becomes "\xff".
					sb.append((b & 0xFF) > 15 ? "\\x" : "\\x0").append(Integer.toString(b & 0xFF, 16)); // bytes are signed, so mask to get the unsigned value
				}
			}
		} else {
			// Only these short messages reach the JDWP checker; longer ones are never checked.
			if((jdwp != null) && (!jdwp.check(arr)))
				return "";
			for (int i=0;i<arr.length; ++i){
				byte b = arr[i];
				if(isBytePresentationStraight(b)) {
					sb.append((char)b);
				} else {
					sb.append((b & 0xFF) > 15 ? "\\x" : "\\x0").append(Integer.toString(b & 0xFF, 16)); // bytes are signed, so mask to get the unsigned value
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Java bytes are signed, so every byte of 0x80 or above is negative and counts as
	 * non-printable.
	 */
	private static boolean isBytePresentationStraight(byte b) {
		return (b >= 0x20 && b <= 0x7E) || (b == 0x0D) || (b == 0x0A)|| (b == 0x09);
	}
}
