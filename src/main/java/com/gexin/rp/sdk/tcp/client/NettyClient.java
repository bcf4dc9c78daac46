/*
 * Opens TCP channels to the push server and wires each into ClientSession. Connecting registers a
 * ClientChannel under the netty channel id; every decoded message is handed to that ClientChannel;
 * closing removes it and marks it closed, which wakes writers still waiting for a reply; an
 * exception closes the channel, which takes the same closing path. Every channel runs the pipeline
 * built by pipeline, which frames, encodes and decodes GtReq messages, and the type index list is
 * shared by both directions.
 */
package com.gexin.rp.sdk.tcp.client;

import com.gexin.rp.sdk.base.uitls.StackTraceUtil;
import com.gexin.rp.sdk.dto.GtReq;
import com.gexin.rp.sdk.tcp.util.ClientChannel;
import com.gexin.rp.sdk.tcp.util.ClientSession;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;

import java.util.List;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferInputStream;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * Owns the bootstrap that opens channels to the push server. Each channel is registered in
 * ClientSession once it connects, and is marked closed and dropped when it disconnects.
 */
public class NettyClient {

    private static Logger logger = Logger.getLogger(NettyClient.class);

    /**
     * A frame is a 4-byte length, a byte with the index of the message type in GtReq, and the
     * message.
     */
    private static final List<Descriptor> types = GtReq.getDescriptor().getMessageTypes();

    /**
     * Each channel opened through this bootstrap gets a fresh pipeline with its own handler from
     * the factory below.
     */
    protected ClientBootstrap bootstrap;

    public NettyClient() {
        // Netty 3 takes a boss and a worker executor; cached pools grow as channels need threads
        // and reuse idle ones.
        bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(
                Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        // Disables Nagle's algorithm so small request frames are sent at once instead of being
        // held back.
        bootstrap.setOption("tcpNoDelay", true);
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            public ChannelPipeline getPipeline() {
                return pipeline(new SimpleChannelUpstreamHandler() {
                    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
                        // Registered only once the connection is up, so messages are routed by the
                        // same netty id that channelClosed later removes.
                        ClientSession.addChannel(e.getChannel().getId(), new ClientChannel(e.getChannel()));
                    }

                    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
                        // remove returns null for a channel that never connected, hence the null
                        // check; setClosed(true) hands CLOSED to every writer still waiting on
                        // this channel.
                        ClientChannel channel = ClientSession.removeChannel(e.getChannel().getId());
                        if (channel != null) {
                            channel.setClosed(true);
                        }
                    }

                    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
                        // A message on a channel missing from ClientSession is dropped without a
                        // log line.
                        ClientChannel channel = ClientSession.getChannel(e.getChannel().getId());
                        if (channel != null) {
                            // The decoder below produces a DynamicMessage, so the cast to protobuf
                            // Message holds for every decoded frame.
                            channel.receive((Message) e.getMessage());
                        }
                    }

                    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
                        logger.error("channel error" + StackTraceUtil.getStackTrace(e.getCause()));
                        // Closing fires channelClosed, which does the cleanup and wakes the
                        // waiting writers.
                        e.getChannel().close();
                    }
                });
            }
        });
    }

    /**
     * Frames, encodes and decodes GtReq messages in front of the given handler. The push server
     * speaks the same.
     */
    public static ChannelPipeline pipeline(ChannelHandler handler) {
        // The decoder reads a 4-byte length at offset 0 and strips it, so the decoder after it
        // sees the type byte and the body; frames over 1 << 20 = 1048576 bytes fail with an
        // exception and the channel is closed. Downstream runs in reverse list order, so a write
        // passes the encoder first and the prepender second: a type at index 3 with a 10-byte body
        // becomes one type byte plus the body, prefixed with the length 11, 15 bytes on the wire.
        return Channels.pipeline(new LengthFieldBasedFrameDecoder(1 << 20, 0, 4, 0, 4), new LengthFieldPrepender(4),
                new OneToOneDecoder() {
                    protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
                        ChannelBuffer buffer = (ChannelBuffer) msg;
                        // readByte is signed, so only type indexes 0 to 127 can be read, and the
                        // index must lie within GtReq's message types or get throws.
                        Descriptor type = types.get(buffer.readByte());
                        // Parses whatever remains of the frame after the type byte as that message
                        // type.
                        return DynamicMessage.parseFrom(type, new ChannelBufferInputStream(buffer));
                    }
                },
                new OneToOneEncoder() {
                    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) {
                        Message message = (Message) msg;
                        ChannelBuffer buffer = ChannelBuffers.dynamicBuffer();
                        // Only message types defined in GtReq can be written, and both ends must
                        // list them in the same order for the index to name the same type.
                        buffer.writeByte(types.indexOf(message.getDescriptorForType()));
                        buffer.writeBytes(message.toByteArray());
                        return buffer;
                    }
                },
                handler);
    }

    public void close() {
        // Shuts down the factory's thread pools; the bootstrap cannot open channels after this.
        bootstrap.releaseExternalResources();
    }

}
