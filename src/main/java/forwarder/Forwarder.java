/*
 * Base for tunnels from a local to a remote address: subclasses open the tunnel in run and tear it
 * down in close, and they can keep their channels in the group exposed by getChannels.
 */
package forwarder;

import java.io.IOException;
import java.net.SocketAddress;

import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;

/**
 * A tunnel from a local address to a remote one.
 */
public abstract class Forwarder {

    public static boolean logTraffic = false;

    protected final SocketAddress localAddress;
    protected final SocketAddress remoteAddress;
    private final ChannelGroup channels;

    public Forwarder(String tunnelName, SocketAddress localAddress, SocketAddress remoteAddress) {
        this.localAddress = localAddress;
        this.remoteAddress = remoteAddress;
        // The group carries the tunnel's name and lets its channels be closed or written to in one
        // call.
        this.channels = new DefaultChannelGroup(tunnelName);
    }

    public ChannelGroup getChannels() {
        return channels;
    }

    public abstract void run() throws IOException;

    public abstract void close();
}
