package daemon.android;

import com.experitest.cloudagent.api.ADBPort;
import com.experitest.cloudagent.api.AgentManagementClientFactory;

import forwarder.Forwarder;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.function.Supplier;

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
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;

/**
 * Relays one inbound connection to mRemoteHost:mRemotePort, with a prefix written first. An
 * instance keeps per-connection state in outboundChannel, so each inbound channel needs its own
 * instance.
 */
public class SimpleInboundHandler extends SimpleChannelUpstreamHandler {

	private static final Logger _log = Logger.getLogger(SimpleInboundHandler.class);

	private final ClientSocketChannelFactory cf;
	private final String mRemoteHost;
	private final int mRemotePort;
	private final boolean logTraffic = Forwarder.logTraffic;
	final Object trafficLock = new Object();
	// This lock guards against the race condition that overrides the
	// OP_READ flag incorrectly.
	private volatile Channel outboundChannel;
	private int mRemoteInnerPort;

	public SimpleInboundHandler(ClientSocketChannelFactory cfactory, String remoteHost, int remotePort, int remoteInnerPort) {
		this.cf = cfactory;
		mRemoteHost = remoteHost;
		mRemotePort = remotePort;
		// When the inner port equals the remote port, ADBPort.DEFAULT is used as the inner port
		// instead.
		mRemoteInnerPort = remoteInnerPort == remotePort ? ADBPort.DEFAULT : remoteInnerPort;
	}

	@Override
	public void channelOpen(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
		init(e.getChannel(), null);
	}

	/**
	 * message is optional; when it is not null, it is written right after the prefix.
	 */
	public void init(final Channel inboundChannel, final byte[] message) {
		// Suspend incoming traffic until connected to the remote host.
		inboundChannel.setReadable(false);

		// Start the connection attempt.
		final ClientBootstrap cb = new ClientBootstrap(cf);

		final SimpleOutboundHandler outboundHandler = new SimpleOutboundHandler(inboundChannel);
		cb.getPipeline().addLast("handler", outboundHandler);

		ChannelFuture f = cb.connect(new InetSocketAddress(mRemoteHost, mRemotePort));
		// Assigned before the connect completes. Inbound reads stay off until the listener turns
		// them back on, so nothing is written here while the connection is still pending.
		outboundChannel = f.getChannel();
		outboundHandler.mCounterpartHandler = this;
		
		f.addListener(new ChannelFutureListener() {
			
			public void operationComplete(ChannelFuture future) throws Exception {
				if (future.isSuccess()) {
					// Connection attempt succeeded:
					byte[] prefix = null;
					try {
						// The first two bytes of the trigger are overwritten. Any exception,
						// including a prefix shorter than two bytes, ends the callback before
						// anything is written and before reads are re-enabled.
						prefix = AgentManagementClientFactory.composeForwarderTrigger(mRemoteInnerPort);
						prefix[0]='R';
						prefix[1]='D';
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}

					// Writes on one channel go out in order, so the prefix always reaches the
					// remote side before message and before any relayed traffic.
					ChannelBuffer buffPrefix = ChannelBuffers.copiedBuffer(prefix);
					future.getChannel().write(buffPrefix);

					if (message != null) {
						ChannelBuffer buffMessage = ChannelBuffers.copiedBuffer(message);
						future.getChannel().write(buffMessage);
					}
					// Begin to accept incoming traffic.
					inboundChannel.setReadable(true);

				} else {
					LogQueue.addError(_log, () -> "could not open socket to " + mRemotePort, future.getCause());
					// Close the connection if the connection attempt has
					// failed.
					inboundChannel.close();
				}
			}
		});
	}

	@Override
	public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
		final ChannelBuffer msg = (ChannelBuffer) e.getMessage();
		// Holds the rendered buffer text, so a later failure log reuses it instead of converting
		// the buffer a second time.
		final MutableString content = new MutableString();
		if (logTraffic) {
			LogQueue.addInfo(_log, () -> "SHL>" + channelShortDescription(e.getChannel()) + " >>> " + content.set(MessageToString.channelBufferToString(msg)));
		}

		ChannelFuture res = null;
		
		try {
			synchronized (trafficLock) {
				res = outboundChannel.write(msg);
				// If outboundChannel is saturated, do not read until
				// notified in
				// SimpleOutboundHandler.channelInterestChanged().
				if (!outboundChannel.isWritable()) {
					e.getChannel().setReadable(false);
				}
			}
		} catch (Throwable t) {
			LogQueue.addError(_log, () -> "SHL> Failed to forward on " + channelShortDescription(e.getChannel()) + " >>> " + content.getOrSet(() -> MessageToString.channelBufferToString(msg)), t);
			// Rethrown so Netty also passes the failure to exceptionCaught.
			throw t;
		}
		
		// The failure listener is attached only when traffic logging is on; otherwise a failed
		// write is not reported here.
		if (res != null && logTraffic) {
			res.addListener(new ChannelFutureListener() {
				public void operationComplete(ChannelFuture f) throws Exception {
					if (!f.isSuccess()) {
						LogQueue.addWarn(_log, () -> "SHL> Failed to foreward " + channelShortDescription(e.getChannel()) + " >>> " + content.getOrSet(() -> MessageToString.channelBufferToString(msg)));
					}
				}
			});
		}
	}

	@Override
	public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// If inboundChannel is not saturated anymore, continue accepting
		// the incoming traffic from the outboundChannel.
		synchronized (trafficLock) {
			// outboundChannel stays null until init assigns it.
			if (e.getChannel().isWritable() && outboundChannel != null) {
				outboundChannel.setReadable(true);
			}
		}
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// Null means init never ran for this handler, so there is no peer to close.
		if (outboundChannel != null) {
			if (logTraffic) {
				LogQueue.addInfo(_log, () -> "SHL> Close >>>channel: " + channelShortDescription(e.getChannel()));
			}

			closeOnFlush(outboundChannel);
		}
	}

	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) throws Exception {
		LogQueue.addError(_log, "Exception caught : ", e.getCause());
		if (logTraffic) {
			LogQueue.addInfo(_log, () -> "SHL> Close >>>channel: " + channelShortDescription(e.getChannel()));
		}

		closeOnFlush(e.getChannel());
	}

	/**
	 * Closes the specified channel after all queued write requests are flushed.
	 */
	static void closeOnFlush(final Channel ch) {
		// An unconnected channel is left as it is. The empty write queues behind pending data, and
		// CLOSE closes the channel once that data is flushed.
		if (ch.isConnected()) {
			ch.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
		}
	}
	
	/**
	 * Renders "<peer port> (=> <outbound local port> ..><inner port>)", for example "51234 (=>
	 * 40012 ..>5555)". A missing address prints as "null".
	 */
	private String channelShortDescription(Channel ch) {
		Channel counterpart = outboundChannel;
		final StringBuilder sb = new StringBuilder(32);
		sb.append(getSocketAddressPort(ch.getRemoteAddress()));
		sb.append(" (=> ");
		sb.append(getSocketAddressPort(counterpart.getLocalAddress()));
		sb.append(" ..>").append(mRemoteInnerPort);
		return sb.append(')').toString();
	}
	
	/**
	 * A non-static inner class, so it shares trafficLock, logTraffic and mRemoteInnerPort with the
	 * inbound handler that created it.
	 */
	public class SimpleOutboundHandler extends SimpleChannelUpstreamHandler {

		private final Channel inboundChannel;
		public SimpleInboundHandler mCounterpartHandler;

		SimpleOutboundHandler(Channel inboundChannel) {
			this.inboundChannel = inboundChannel;
		}

		@Override
		public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
			final ChannelBuffer msg = (ChannelBuffer) e.getMessage();
			final MutableString content = new MutableString();
			if (logTraffic) {
				LogQueue.addInfo(_log, () -> "SHL>" + channelShortDescription(e.getChannel()) + " <<< " + content.set(MessageToString.channelBufferToString(msg)));
			}

			ChannelFuture res = null;
			try {
				synchronized (trafficLock) {
					res = inboundChannel.write(msg);
					// If inboundChannel is saturated, do not read until notified in
					// SimpleInboundHandler.channelInterestChanged().
					if (!inboundChannel.isWritable()) {
						if (logTraffic) {
							LogQueue.addWarn(_log, () -> "inboundChannel in: " + channelShortDescription(e.getChannel()) + " <<< is not writable to trasmit: " + content.getOrSet(() -> MessageToString.channelBufferToString(msg)));
						}
						e.getChannel().setReadable(false);
					}
				}
			} catch (Throwable t) {
				LogQueue.addError(_log, () -> "SHL> Failed to forward on " + channelShortDescription(e.getChannel()) + " <<< " + content.getOrSet(() -> MessageToString.channelBufferToString(msg)), t);
				throw t;
			}
			if (res != null && logTraffic) {
				res.addListener(new ChannelFutureListener() {
					public void operationComplete(ChannelFuture f) throws Exception {
						if (!f.isSuccess()) {
							LogQueue.addWarn(_log, () -> "SHL> Failed to backward " + channelShortDescription(e.getChannel()) + " <<< " + content.getOrSet(() -> MessageToString.channelBufferToString(msg)));
						}
					}
				});
			}
		}

		@Override
		public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
			// If outboundChannel is not saturated anymore, continue accepting
			// the incoming traffic from the inboundChannel.
			
			synchronized (trafficLock) {
				if (e.getChannel().isWritable()) {
					inboundChannel.setReadable(true);
				}
			}

		}

		@Override
		public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
			if (logTraffic) {
				LogQueue.addInfo(_log, () -> "SHL> Close <<<channel: " + channelShortDescription(e.getChannel()));
			}
			// Closing the remote side flushes, then closes, the inbound connection.
			closeOnFlush(inboundChannel);
		}

		@Override
		public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) throws Exception {
			LogQueue.addError(_log, "Exception caught : ", e.getCause());
			if (logTraffic) {
				LogQueue.addInfo(_log, () -> "SHL> Close <<<channel: " + channelShortDescription(e.getChannel()));
			}
			closeOnFlush(e.getChannel());
		}

		/**
		 * Renders "<local port> (<..<inner port> >= <inbound peer port>)", for example "40012
		 * (<..5555 >= 51234)".
		 */
		String channelShortDescription(Channel ch) {
			Channel counterpart = inboundChannel;
			final StringBuilder sb = new StringBuilder(32);
			sb.append(getSocketAddressPort(ch.getLocalAddress()));
			sb.append(" (<..").append(mRemoteInnerPort);
			sb.append(" >= ");
			sb.append(getSocketAddressPort(counterpart.getRemoteAddress()));
			return sb.append(')').toString();
		}
	}
	
	private static Integer getSocketAddressPort(SocketAddress sa) {
		// The cast assumes an InetSocketAddress. A null address stays null.
		return sa == null ? null : Integer.valueOf(((InetSocketAddress)sa).getPort());
	}
	
	/**
	 * Holds a log string that is built at most once, so the info log and any later failure log
	 * share one rendering. It is not synchronized.
	 */
	private static final class MutableString {
		private String mS = null;
		
		String set(String s) {
			return mS = s;
		}
		
		/**
		 * @param composer is never null
		 * @return either result or result of pending set
		 */
		String getOrSet(Supplier<String> composer) {
			// The composer is called only when nothing has been set yet; otherwise the stored
			// string is returned unchanged.
			return (mS == null) ? set(composer.get()) : mS;
		}
	}	

}
