/*
 * Builds, for each new channel, a pipeline holding a single SimpleInboundHandler made from the
 * client channel factory, remote host, remote port and inner port given at construction.
 */
package daemon.android;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;

/**
 * A pipeline of one SimpleInboundHandler: each local connection is forwarded to remoteInnerPort on the agent's side.
 */
public class SimplePipelineFactory implements ChannelPipelineFactory {

    private final ClientSocketChannelFactory cf;
    private final String remoteHost;
    private final int remotePort;
    private final int remoteInnerPort;

    public SimplePipelineFactory(ClientSocketChannelFactory cf, String remoteHost, int remotePort, int remoteInnerPort, String remotePath, boolean secured) {
        this.cf = cf;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.remoteInnerPort = remoteInnerPort;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        // Netty 3 asks the factory for a pipeline once per new channel, so each connection gets a
        // handler instance of its own.
        return Channels.pipeline(new SimpleInboundHandler(cf, remoteHost, remotePort, remoteInnerPort));
    }
}
