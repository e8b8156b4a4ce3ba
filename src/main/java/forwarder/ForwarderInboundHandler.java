/*
 * Handles one accepted client connection in Netty 3. It opens a matching outbound connection,
 * sends a trigger prefix built from the inner port, then copies each received buffer to the
 * outbound channel. Inbound reads stay paused until the outbound connect succeeds, and they pause
 * again whenever the outbound channel cannot take more writes. An OutboundHandler, given this
 * handler and the inbound channel, carries the other direction. Closing the inbound channel
 * flushes and then closes the outbound one.
 */
package forwarder;

import com.experitest.cloudagent.api.AgentManagementClientFactory;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;

class ForwarderInboundHandler extends SimpleChannelUpstreamHandler {

	private static Logger _log = Logger.getLogger(ForwarderInboundHandler.class);

	private final ClientSocketChannelFactory cf;
	private final String remoteHost;
	private final int remotePort;
	private final boolean logTraffic;
	/**
	 * Shared with every handler from the same factory, so it records the last activity on any of
	 * its connections.
	 */
	AtomicLong forwarderLastUsedTime;
	/**
	 * Per-connection activity time; it is set on open and on each message.
	 */
	AtomicLong lastUsedTime;
	/**
	 * Serializes the write-and-pause step in messageReceived with the resume step in
	 * channelInterestChanged, so the writability checks and the readable toggles do not
	 * interleave.
	 */
	final Object trafficLock = new Object();
	/**
	 * Volatile because it is assigned in channelOpen and read from later event callbacks.
	 */
	private volatile Channel outboundChannel;
	private int mRemoteInnerPort;

	/**
	 * The other constructor leaves mRemoteInnerPort at 0, and the trigger prefix is then built
	 * from 0.
	 */
	public ForwarderInboundHandler(ClientSocketChannelFactory cf, String remoteHost, int remotePort, int remoteInnerPort, AtomicLong lastUsedTime, ChannelGroup channels, boolean logTraffic) {
		this(cf, remoteHost, remotePort, lastUsedTime, channels, logTraffic);
		mRemoteInnerPort=remoteInnerPort;
	}

	public ForwarderInboundHandler(ClientSocketChannelFactory cf, String remoteHost, int remotePort, AtomicLong lastUsedTime, ChannelGroup channels, boolean logTraffic) {
		this.cf = cf;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.forwarderLastUsedTime = lastUsedTime;
		this.lastUsedTime = new AtomicLong();
		this.logTraffic = logTraffic;
	}

	ChannelGroup getChannels() {
		return null;
	}

	@Override
	public void channelOpen(final ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		final Channel inboundChannel = e.getChannel();

		forwarderLastUsedTime.set(System.currentTimeMillis());
		lastUsedTime.set(System.currentTimeMillis());

		// Pauses the client until the outbound connection exists and the prefix has been written;
		// otherwise client bytes could go to an unconnected channel or arrive ahead of the prefix.
		inboundChannel.setReadable(false);

		// Start the connection attempt.
		ClientBootstrap cb = new ClientBootstrap(cf);
		OutboundHandler outboundHandler = new OutboundHandler(this, e.getChannel(), logTraffic);
		cb.getPipeline().addLast("handler", outboundHandler);
		ChannelFuture f = cb.connect(new InetSocketAddress(remoteHost, remotePort));
		// Taken from the future right away, before the connect has finished.
		outboundChannel = f.getChannel();
		ChannelFutureListener connFutureListener = new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				if (future.isSuccess()) {
			        byte[] prefix=null;
					try {
						// If composing the prefix fails, the listener returns, and the inbound
						// channel stays open with reads paused.
						prefix = AgentManagementClientFactory.composeForwarderTrigger(mRemoteInnerPort);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
			        final ChannelBuffer buffPrefix = ChannelBuffers.copiedBuffer(prefix);
			        // The prefix is written before reads resume, so it comes before any client
			        // bytes on the outbound channel.
			        future.getChannel().write(buffPrefix);
					_log.info("Begin to accept incoming traffic for local port " + remotePort + ":" + outboundChannel);
					inboundChannel.setReadable(true);
				} else {
					// Close the connection if the connection attempt has failed.
					_log.error("could not open socket to " + remotePort, future.getCause());
					// Closing the inbound channel fires channelClosed, whose closeOnFlush does
					// nothing here because the outbound channel never connected.
					inboundChannel.close();
				}
			}
		};
		f.addListener(connFutureListener);
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
		ChannelBuffer msg = (ChannelBuffer) e.getMessage();
				
		forwarderLastUsedTime.set(System.currentTimeMillis());
		lastUsedTime.set(System.currentTimeMillis());

		synchronized (trafficLock) {
			
			ChannelBuffer cbuffer = ChannelBuffers.copiedBuffer(msg.array());
			outboundChannel.write(cbuffer);
			// When the outbound write queue is full, reading from the client stops;
			// channelInterestChanged on the other side resumes it.
			if (!outboundChannel.isWritable()) {
				// Stop reading until the outbound channel becomes writable again.
				e.getChannel().setReadable(false);
			}
		}

	}


	@Override
	public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		synchronized (trafficLock) {
			// This fires for the inbound channel: once it can take writes again, reading resumes
			// on the outbound side, which throttles the reverse direction.
			if (e.getChannel().isWritable() && outboundChannel != null) {
				outboundChannel.setReadable(true);
			}
		}
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		if (outboundChannel != null) {
			closeOnFlush(outboundChannel);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		_log.error("Exception caught : ", e.getCause());
		// Closes only the channel that raised the error, after its pending writes.
		closeOnFlush(e.getChannel());
	}

	/**
	 * Closes the specified channel after all queued write requests are flushed.
	 */
	static void closeOnFlush(Channel ch) {
		// Closing after an empty write lets any queued writes go out first; a channel that is not
		// connected is left alone.
		if (ch.isConnected()) {
			ch.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
		}
	}
}
