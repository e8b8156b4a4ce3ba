package daemon.android;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * Listens on a local port and hands each accepted connection to a SimplePipelineFactory pipeline
 * that opens a client connection to the remote host and port. run() must be called before close()
 * or usable() report anything but the initial state.
 */
public class SimpleForwarder {
	private static Logger _log = Logger.getLogger(SimpleForwarder.class);
	
	public static boolean logTraffic = false;
	private AtomicLong lastUsedTime = new AtomicLong(System.currentTimeMillis());
	private ServerBootstrap bootstrap;
	private ClientSocketChannelFactory clientFactory;
	private ExecutorService clientBossExecutor;
	private ExecutorService bossExecutor;
	private ExecutorService clientExecutor;
	private ExecutorService workerExecutor;

	private Channel mServerChannel;
	private final String mTunnelName;
	private final InetSocketAddress mLocalAddress;
	private String remotePath;
	private boolean secured;

	private final InetSocketAddress mRemoteAddress;
	private final int mRemoteInnerTargetPort;
	public static final boolean isMac = false;

	public SimpleForwarder(String tunnelName, int localPort, String remoteHost, int remotePort, int remoteInnerPort, String remotePath, boolean secured) throws UnknownHostException {
		mTunnelName = tunnelName;
		// Only the port of this address is used. run() binds the wildcard address on that port,
		// not the local host address resolved here.
		mLocalAddress = new InetSocketAddress(InetAddress.getLocalHost(), localPort);
		this.remotePath = remotePath;
		this.secured = secured;
		// The remote host is resolved once, here, so an unknown host fails construction with
		// UnknownHostException rather than failing later in run().
		mRemoteAddress = new InetSocketAddress(InetAddress.getByName(remoteHost), remotePort);
		mRemoteInnerTargetPort = remoteInnerPort;
	}

	public int getRemotePort() {
		return mRemoteAddress.getPort();
	}

	/**
	 * 
	 * Start listen local port for inbound connections
	 * 
	 * @throws IOException
	 */
	public void run() throws IOException {
		_log.info("Forwarding *:" + mLocalAddress.getPort() + " to " + mRemoteAddress.getHostName() + ':' + mRemoteAddress.getPort() + " ...");

		String threadNamePrefix = mTunnelName + ":" + mLocalAddress.getPort() + "->" + mRemoteAddress.getPort();

		// Boss and worker pools are unbounded cached pools, so threads grow with load and are
		// released only by releaseExternalResources().
		ChannelFactory serverFactory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool());

		clientFactory = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool());


		bossExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new CustomizableThreadFactory(threadNamePrefix + " srv bos "));
		clientExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new CustomizableThreadFactory(threadNamePrefix + " srv cli "));
		bootstrap = new ServerBootstrap(serverFactory);
		String remoteHost = mRemoteAddress.getHostName();
		int remotePort = mRemoteAddress.getPort();

		SimplePipelineFactory spf = new SimplePipelineFactory(clientFactory, remoteHost, remotePort, mRemoteInnerTargetPort, remotePath, secured);
		bootstrap.setPipelineFactory(spf);
		int localPort = mLocalAddress.getPort();
		ChannelFuture bindFuture = bootstrap.bindAsync(new InetSocketAddress(localPort));
		// The channel is available from the future before the bind completes, so close() has
		// something to close even if it runs before the listener fires.
		mServerChannel = bindFuture.getChannel();
		bindFuture.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				mServerChannel = future.getChannel();
			}
		});
	}

	public void close() {
		// A null bootstrap means run() was never called or close() already ran, so a second
		// close() does nothing. Clearing it first also makes usable() return false from this point
		// on.
		if (bootstrap != null) {
			final ServerBootstrap closedBootstrap = bootstrap;
			bootstrap = null;
			try {
				// This blocks until the server channel has closed. An interrupt is only logged,
				// and the resources are still released below.
				ChannelFuture channelFuture = mServerChannel.close().await();
				if (!channelFuture.isSuccess()) {
					_log.error("error closing server channel", channelFuture.getCause());
				}
			} catch (InterruptedException e) {
				_log.error("error closing server channel", e);
			}

			// Releasing external resources waits for the executor threads to stop, so it runs on
			// its own thread and close() returns without waiting for that.
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					
					closedBootstrap.releaseExternalResources();
					clientFactory.releaseExternalResources();

				}
			};
			new Thread(runnable).start();

		}
	}

	public String getRemotePath() {
		return remotePath;
	}

	public boolean isSecured() {
		return secured;
	}

	public long getLastUsedTime() {
		return lastUsedTime.get();
	}

	public boolean usable() {
		// 3600000 ms is one hour, so the forwarder counts as usable only while open and within an
		// hour of the last-used time.
		return bootstrap != null && System.currentTimeMillis() - getLastUsedTime() < 3600000;
	}

	@Override
	public String toString() {
		return "Forwarder{" + mTunnelName + ":" + mLocalAddress.getPort() + "-->" + getRemotePort() + ", " + DateFormat.getDateTimeInstance().format(new Date(getLastUsedTime())) + ",usable = " + usable() + "}";

	}

	public String getTunnelName() {
		return mTunnelName;
	}
}
