/*
 * Relays what the remote-side channel reads back to the client channel of a
 * ForwarderInboundHandler, with back-pressure: when the inbound channel can't take more, reading
 * on the remote side pauses. It shares trafficLock and lastUsedTime with that inbound handler, and
 * it passes the inbound channel to closeOnFlush when the remote side closes.
 */
package forwarder;

import daemon.android.MessageToString;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * The backward half of a ForwarderInboundHandler: writes what the remote side sends to the inbound channel.
 */
class OutboundHandler extends SimpleChannelUpstreamHandler {

	private static Logger _log = Logger.getLogger(OutboundHandler.class);

	private final ForwarderInboundHandler inboundHandler;
	private final Channel inboundChannel;
	private final boolean logTraffic;

	OutboundHandler(ForwarderInboundHandler inboundHandler, Channel inboundChannel, boolean logTraffic) {
		this.inboundHandler = inboundHandler;
		this.inboundChannel = inboundChannel;
		this.logTraffic = logTraffic;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		ChannelBuffer msg = (ChannelBuffer) e.getMessage();
		if (logTraffic) {
			_log.info("<<< " + MessageToString.channelBufferToString(msg));
		}
		// Traffic in this direction also stamps the shared lastUsedTime, so it counts as use of
		// the tunnel.
		inboundHandler.lastUsedTime.set(System.currentTimeMillis());
		// The inbound handler's trafficLock makes the write and the readability switch it may
		// cause a single step against other code that holds that lock.
		synchronized (inboundHandler.trafficLock) {
			inboundChannel.write(msg);
			// Stop reading until the inbound channel becomes writable again.
			if (!inboundChannel.isWritable()) {
				e.getChannel().setReadable(false);
			}
		}
	}

	@Override
	public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		synchronized (inboundHandler.trafficLock) {
			// Fires when the remote-side channel's writability changes: once it can take data
			// again, reading on the client side resumes.
			if (e.getChannel().isWritable()) {
				inboundChannel.setReadable(true);
			}
		}
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		ForwarderInboundHandler.closeOnFlush(inboundChannel);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		_log.error("Exception caught : ", e.getCause());
		// Gives the failing channel, the remote side, to closeOnFlush; if that closes it,
		// channelClosed above then does the same for the inbound channel.
		ForwarderInboundHandler.closeOnFlush(e.getChannel());
	}
}
