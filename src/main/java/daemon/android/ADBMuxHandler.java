/*
 * newPipeline puts a RequestFramer before this handler, so messageReceived gets one whole request
 * as a String. Each request is answered on a pooled thread: the parser picks a policy, the
 * policy's iterator yields the replies, and they are written back in order. A reply carrying a
 * serial switches the connection to a SimpleInboundHandler for that device.
 */
package daemon.android;

import forwarder.BaseForwarder;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * Serves the ADB host protocol on a connection of the local ADB server: each request is answered by the
 * parser's policy; a transport to a device hands the connection on to a SimpleInboundHandler, and the
 * agent's adb answers from there on.
 */
public class ADBMuxHandler extends SimpleChannelUpstreamHandler {

    private static final Logger _log = Logger.getLogger(ADBMuxHandler.class);
    /**
     * Used both to add the framer and to remove it in transport, so the two must agree.
     */
    private static final String FRAMER_NAME = "framer";

    // the wait-for iterators block, so the messages are walked off the Netty I/O threads
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new CustomizableThreadFactory("adb mux "));

    private final ClientSocketChannelFactory cf;
    private final ADB32ProtocolParser parser;
    private final ADBState state;

    private ADBMuxHandler(ClientSocketChannelFactory cf, ADB32ProtocolParser parser, ADBState state) {
        this.cf = cf;
        this.parser = parser;
        this.state = state;
    }

    /**
     * Framer first, then this handler under BaseForwarder.MUX_HANDLER_NAME, the name transport
     * replaces.
     */
    public static ChannelPipeline newPipeline(ClientSocketChannelFactory cf, ADB32ProtocolParser parser, ADBState state) {
        ChannelPipeline pipeline = Channels.pipeline();
        pipeline.addLast(FRAMER_NAME, new RequestFramer());
        pipeline.addLast(BaseForwarder.MUX_HANDLER_NAME, new ADBMuxHandler(cf, parser, state));
        return pipeline;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        final String rawMessage = (String) e.getMessage();
        final Channel channel = e.getChannel();
        // Channel and message are captured for the pool thread; two requests from one connection
        // may run on different threads.
        EXECUTOR.execute(() -> answer(channel, rawMessage));
    }

    private void answer(Channel channel, String rawMessage) {
        try {
            Iterator<TFMessage> messages = parser.parse(rawMessage).execute(rawMessage, state);
            while (messages.hasNext()) {
                TFMessage message = messages.next();
                // A serial marks a switch to that device; its bytes go to the new handler rather
                // than being written here, and the loop still drains the iterator.
                if (message.getSerial() != null) {
                    transport(channel, message);
                    continue;
                }
                ChannelFuture written = channel.write(ChannelBuffers.copiedBuffer(message.getBytes()));
                // The close waits on the write's future, so the reply is sent before the
                // connection closes.
                if (message.isClose()) {
                    written.addListener(ChannelFutureListener.CLOSE);
                }
            }
        } catch (RuntimeException e) {
            _log.error("Failed to answer the adb request " + rawMessage, e);
            channel.close();
        }
    }

    private void transport(Channel channel, TFMessage message) {
        // getDevice yields null for an unknown serial; the NullPointerException on the next line
        // then reaches the catch in answer, which closes the connection.
        ARDevice d = state.getDevice(message.getSerial());
        SimpleInboundHandler handler = new SimpleInboundHandler(cf, d.getRemoteAddress(), d.getRemotePort(), d.getRemoteInnerPort());
        ChannelPipeline pipeline = channel.getPipeline();
        // With the framer gone, later bytes reach the device handler unframed.
        pipeline.remove(FRAMER_NAME);
        pipeline.replace(BaseForwarder.MUX_HANDLER_NAME, "handler", handler);
        handler.init(channel, message.getBytes());
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        _log.warn("Closing an adb client connection", e.getCause());
        e.getChannel().close();
    }

    /**
     * Frames the requests: 4 hex digits of length, then the request; passes on the whole frame.
     */
    private static class RequestFramer extends FrameDecoder {

        @Override
        protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) {
            if (buffer.readableBytes() < 4) {
                return null;
            }
            // Reads the header without moving readerIndex, so a short buffer is retried from the
            // same place; e.g. "000chost:version" gives 12 and a 16-byte frame. A non-hex header
            // makes Integer.parseInt throw NumberFormatException.
            int length = Integer.parseInt(buffer.toString(buffer.readerIndex(), 4, StandardCharsets.US_ASCII), 16);
            if (buffer.readableBytes() < 4 + length) {
                return null;
            }
            // Consumes header and body together; the String is what messageReceived casts.
            return buffer.readBytes(4 + length).toString(StandardCharsets.US_ASCII);
        }
    }
}
