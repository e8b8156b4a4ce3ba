/*
 * Netty 3 pipeline factory that gives each accepted channel its own ForwarderInboundHandler, so
 * each connection gets its own outbound connection to remoteHost:remotePort. All handlers it
 * creates share the lastUsedTime counter and the channel group, and the traffic-logging flag is
 * read from Forwarder.logTraffic each time a pipeline is built.
 */
package forwarder;

import java.util.concurrent.atomic.AtomicLong;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;

class ForwardPipelineFactory implements ChannelPipelineFactory {

	private final ClientSocketChannelFactory cf;
	private final String remoteHost;
	private final int remotePort;

	private AtomicLong lastUsedTime;
	private ChannelGroup channels;
	private int remoteInnerPort;

	
	public ForwardPipelineFactory(ClientSocketChannelFactory cf, String remoteHost, int remotePort, int remoteInnerPort,AtomicLong lastUsedTime, ChannelGroup channels) {
		this.cf = cf;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.remoteInnerPort=remoteInnerPort;
		this.lastUsedTime = lastUsedTime;
		this.channels = channels;
	}


	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline p = Channels.pipeline();
		p.addLast("handler", new ForwarderInboundHandler(cf, remoteHost, remotePort, remoteInnerPort,lastUsedTime, channels, Forwarder.logTraffic));
		return p;
	}
}
