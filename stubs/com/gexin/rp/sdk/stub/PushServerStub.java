/*
 * Answers NettyClient's TCP requests and IGtPush's HTTP requests from in-memory state alone. A
 * GtAuth signed with the configured appKey and masterSecret marks its channel as signed in, and
 * the push requests need that. Batch tasks live in a map from StartMMPBatchTask until EndBatchTask
 * removes them. Every request and reply is printed and kept in lines. No message reaches any
 * device, unlike the real push service, which delivers them.
 */
package com.gexin.rp.sdk.stub;

import com.gexin.rp.sdk.base.uitls.SignUtil;
import com.gexin.rp.sdk.dto.GtReq;
import com.gexin.rp.sdk.tcp.client.NettyClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 * STAND-IN for the push service, which cannot be had here; it is not the real service. A small
 * TCP server that speaks NettyClient's framing and an HTTP endpoint for IGtPush, answering from
 * what it receives for one appKey and its masterSecret, and printing a line per request.
 * Usage: PushServerStub bindHost tcpPort httpPort appKey masterSecret [redirectHost]
 */
public class PushServerStub extends SimpleChannelUpstreamHandler {

    /**
     * Every line printed, for the tests to read.
     */
    public final List<String> lines = new CopyOnWriteArrayList<String>();
    public int tcpPort;
    public int httpPort;

    private final String appKey;
    private final String masterSecret;
    private final String redirectHost;
    private String bindHost;
    private final Set<Integer> signedIn = ConcurrentHashMap.newKeySet();
    /** taskId to task group name */
    private final Map<String, String> tasks = new ConcurrentHashMap<String, String>();
    private final ChannelGroup channels = new DefaultChannelGroup();
    private ServerBootstrap bootstrap;
    private HttpServer http;

    public PushServerStub(String appKey, String masterSecret, String redirectHost) {
        this.appKey = appKey;
        this.masterSecret = masterSecret;
        this.redirectHost = redirectHost;
    }

    public static void main(String[] args) throws Exception {
        PushServerStub server = new PushServerStub(args[3], args[4], args.length > 5 ? args[5] : null);
        server.start(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]));
    }

    /**
     * Port 0 takes a free port; tcpPort and httpPort tell which.
     */
    public void start(String bindHost, int tcpPort, int httpPort) throws Exception {
        this.bindHost = bindHost;
        bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
                Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        bootstrap.setOption("reuseAddress", true);
        bootstrap.setPipelineFactory(() -> NettyClient.pipeline(this));
        Channel server = bootstrap.bind(new InetSocketAddress(bindHost, tcpPort));
        channels.add(server);
        this.tcpPort = ((InetSocketAddress) server.getLocalAddress()).getPort();
        http = HttpServer.create(new InetSocketAddress(bindHost, httpPort), 0);
        http.createContext("/", this::pushMessageToApp);
        http.start();
        this.httpPort = http.getAddress().getPort();
        print("listening: tcp " + this.tcpPort + ", http " + this.httpPort);
    }

    public void stop() {
        http.stop(0);
        channels.close().awaitUninterruptibly();
        bootstrap.releaseExternalResources();
    }

    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        channels.add(e.getChannel());
    }

    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        Message request = (Message) e.getMessage();
        Channel channel = e.getChannel();
        String type = request.getDescriptorForType().getName();
        ByteString bytes = request.toByteString();
        String seqId = (String) request.getField(request.getDescriptorForType().findFieldByName("seqId"));
        boolean signed = signedIn.contains(channel.getId());
        GtReq.PushResult.Builder result = GtReq.PushResult.newBuilder().setSeqId(seqId).setResult("failed");
        Message reply = null;
        Message receipt = null;
        if (type.equals("GtAuth")) {
            GtReq.GtAuth auth = GtReq.GtAuth.parseFrom(bytes);
            GtReq.GtAuthResult.Builder authResult = GtReq.GtAuthResult.newBuilder().setSeqId(seqId).setCode("1");
            // With a redirectHost set, every GtAuth gets code 5 and that address whatever its
            // sign, so no channel ever signs in.
            if (redirectHost != null) {
                authResult.setCode("5").setRedirectAddress(redirectHost);
            } else if (signed(auth.getAppkey(), auth.getTimestamp(), auth.getSign())) {
                signedIn.add(channel.getId());
                authResult.setCode("0");
            }
            reply = authResult.build();
        } else if (type.equals("StopBatchTask")) {
            GtReq.StopBatchTask stop = GtReq.StopBatchTask.parseFrom(bytes);
            reply = GtReq.StopBatchTaskResult.newBuilder().setSeqId(seqId)
                    .setResult(signed && appKey.equals(stop.getAppkey()) && tasks.containsKey(stop.getTaskId())).build();
        } else if (!signed) {
            result.setInfo("not signed in");
        } else if (type.equals("PushMMPSingleMessage")) {
            GtReq.Target target = GtReq.PushMMPSingleMessage.parseFrom(bytes).getTarget();
            if (target.getClientId().isEmpty() && target.getAlias().isEmpty()) {
                result.setInfo("the target names no clientId or alias");
            } else {
                result.setResult("ok").setTaskId(UUID.randomUUID().toString());
                receipt = GtReq.PushReceipt.newBuilder().setTaskId(result.getTaskId())
                        .setClientId(target.getClientId()).setAlias(target.getAlias()).build();
            }
        } else if (type.equals("StartMMPBatchTask")) {
            GtReq.StartMMPBatchTask start = GtReq.StartMMPBatchTask.parseFrom(bytes);
            if (start.getMessage().getExtraData().isEmpty()) {
                result.setInfo("the message carries no content");
            } else {
                result.setResult("ok").setTaskId(UUID.randomUUID().toString());
                tasks.put(result.getTaskId(), start.getTaskGroupName());
            }
        } else if (type.equals("PushListMessage")) {
            GtReq.PushListMessage list = GtReq.PushListMessage.parseFrom(bytes);
            if (tasks.containsKey(list.getTaskId())) {
                result.setResult("ok").setTaskId(list.getTaskId()).setInfo(String.valueOf(list.getTargetsCount()));
            }
        } else if (type.equals("EndBatchTask")) {
            String taskId = GtReq.EndBatchTask.parseFrom(bytes).getTaskId();
            result.setTaskId(taskId).setResult(tasks.remove(taskId) != null ? "success_endBatch" : "no such task");
        }
        reply = reply == null ? result.build() : reply;
        print(type + " {" + TextFormat.shortDebugString(request) + "} -> " + TextFormat.shortDebugString(reply));
        channel.write(reply);
        if (receipt != null) {
            print("receipt -> " + TextFormat.shortDebugString(receipt));
            channel.write(receipt);
        }
    }

    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        signedIn.remove(e.getChannel().getId());
    }

    /**
     * Any path gets this handling. A correct sign yields ok and a new taskId, but no push is made.
     * A missing field or unparsable body closes the exchange without a response.
     */
    private void pushMessageToApp(HttpExchange exchange) {
        try {
            JsonObject request = JsonParser.parseReader(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject reply = new JsonObject();
            if (signed(request.get("appkey").getAsString(), request.get("timestamp").getAsLong(), request.get("sign").getAsString())) {
                reply.addProperty("result", "ok");
                reply.addProperty("taskId", UUID.randomUUID().toString());
            } else {
                reply.addProperty("result", "sign_error");
            }
            print("http " + request + " -> " + reply);
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception e) {
            print("http error: " + e);
        } finally {
            exchange.close();
        }
    }

    private boolean signed(String appkey, long timestamp, String sign) throws Exception {
        return appKey.equals(appkey) && SignUtil.getSign(appKey, masterSecret, timestamp).equals(sign);
    }

    private void print(String line) {
        lines.add(line);
        System.out.println("[stub " + bindHost + "] " + line);
    }

}
