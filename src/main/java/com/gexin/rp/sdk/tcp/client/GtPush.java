/*
 * Keeps one TCP push client per app key, which opens a pool of Netty channels to a push server,
 * authenticates them and sends protobuf requests over them in rotation. initConnect connects the
 * channels in parallel and waits for each session to appear. connect then signs an auth request on
 * every open channel and counts the client as authenticated if any channel succeeds; on a redirect
 * it reconnects to the new host. A daemon thread waits on needRetry and calls reconnect when
 * reconnectStart signals it, and reconnect rebuilds the pool only when no usable channel remains.
 * Send methods pick a channel through getChannel, write a request keyed by a fresh sequence id and
 * wrap any failure in a RuntimeException, while app-wide pushes go through a separate HTTP client
 * registered per app key.
 */
package com.gexin.rp.sdk.tcp.client;

import com.gexin.rp.sdk.base.IBatch;
import com.gexin.rp.sdk.base.IIGtPush;
import com.gexin.rp.sdk.base.IListProvider;
import com.gexin.rp.sdk.base.IPushEventListener;
import com.gexin.rp.sdk.base.IPushResult;
import com.gexin.rp.sdk.base.impl.AppMessage;
import com.gexin.rp.sdk.base.impl.GroupMessage;
import com.gexin.rp.sdk.base.impl.ListMessage;
import com.gexin.rp.sdk.base.impl.PushResult;
import com.gexin.rp.sdk.base.impl.SingleMessage;
import com.gexin.rp.sdk.base.impl.Target;
import com.gexin.rp.sdk.base.uitls.SignUtil;
import com.gexin.rp.sdk.base.uitls.StackTraceUtil;
import com.gexin.rp.sdk.dto.GtReq;
import com.gexin.rp.sdk.exceptions.PushSingleException;
import com.gexin.rp.sdk.http.IGtPush;
import com.gexin.rp.sdk.tcp.ReceptionHandler;
import com.gexin.rp.sdk.tcp.util.ClientChannel;
import com.gexin.rp.sdk.tcp.util.ClientSession;
import com.gexin.rp.sdk.tcp.util.ClientStatus;
import com.gexin.rp.sdk.tcp.util.ConstantUtil;
import com.gexin.rp.sdk.tcp.util.MBeanUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;

public class GtPush extends NettyClient implements IIGtPush {

    private static Logger logger = Logger.getLogger(GtPush.class);

    /**
     * Set by reconnectStart and cleared by reconnectStop. It is also the monitor the retry thread
     * waits on, so every wait and notify on it must happen inside synchronized(needRetry).
     */
    private AtomicBoolean needRetry = new AtomicBoolean(false);

    /**
     * Serializes reconnect so that the retry thread and callers of getChannel cannot rebuild
     * channelList at the same time.
     */
    private Object reconnectLock = new Object();

    /**
     * Replaced by the redirect address when auth answers code "5", so later connects go to the new
     * host.
     */
    private String host;
    private int port;
    private String appKey;
    private String masterSecret;
    private ReceptionHandler handler;
    /**
     * Number of channels each call to initConnect tries to open.
     */
    private int channelNum = ConstantUtil.appId_channels;
    /**
     * Seconds each connect task polls ClientSession for its channel; polls are 10 ms apart, so 3
     * gives 3000 / 10 = 300 polls.
     */
    private int connectTimeout = ConstantUtil.connect_timeout;

    /**
     * Volatile because initConnect swaps in a new list. Readers take the reference once and
     * synchronize on that list object.
     */
    private volatile List<ClientChannel> channelList;
    /**
     * Set only by close. It ends the retry thread's loop and makes isNeedReconnect report false.
     */
    private AtomicBoolean normalClosed = new AtomicBoolean(false);
    /**
     * Reconnect attempts since the last successful auth. At 3 or more, each reconnect first sleeps
     * 10 seconds.
     */
    private AtomicInteger retryTimes = new AtomicInteger(0);
    /**
     * Cleared at the start of initConnect and set when connect succeeds. While it is set,
     * reconnectStart does nothing.
     */
    private AtomicBoolean authSuccess = new AtomicBoolean(false);

    private Thread retryThread;

    /**
     * One GtPush per app key for the whole JVM. close removes the entry only while it still maps
     * to that instance.
     */
    private static ConcurrentHashMap<String, GtPush> pushInstances = new ConcurrentHashMap<String, GtPush>();
    /**
     * Filled only by the getInstance overload that takes httpUrl, and read by pushMessageToApp.
     */
    private static ConcurrentHashMap<String, IGtPush> httpPushInstances = new ConcurrentHashMap<String, IGtPush>();

    /**
     * Round-robin counter for getChannel, reset to 0 at the end of each initConnect.
     */
    private AtomicInteger channelIndex = new AtomicInteger(0);

    /**
     * Shared by all instances; it runs the per-channel connect and auth tasks.
     */
    private static ExecutorService exec = Executors.newCachedThreadPool();

    /**
     * Registers the ClientStatus MBean and ignores any failure. It then starts the retry thread
     * and opens the channel pool, but does not authenticate.
     */
    private GtPush(String host, int port, String appKey, String masterSecret,
                         ReceptionHandler handler) {
        super();
        this.host = host;
        this.port = port;
        this.appKey = appKey;
        this.masterSecret = masterSecret;
        this.handler = handler;

        try {
            ClientStatus status = ClientStatus.getInstace();
            MBeanUtils.registerMBean(status, status.getClass().getPackage().getName(), status.getClass().getSimpleName());
        } catch (Exception e) {
        }
        initRetryThread();
        initConnect();
    }

    /**
     * Loops until close. While needRetry is false it waits, then it calls reconnect, which returns
     * at once if a usable channel remains. The flag is cleared only by a successful initConnect,
     * so the loop keeps retrying until one succeeds. An interrupt, as sent by close, just
     * re-checks the loop condition.
     */
    private void initRetryThread() {
        retryThread = new Thread(
                new Runnable(){
                    public void run() {
                        while (!normalClosed.get()) {
                            try {
                                synchronized(needRetry) {
                                    // The flag is checked under the same lock that reconnectStart
                                    // notifies on, so a signal raised before the wait starts is
                                    // not lost.
                                    if (!needRetry.get()) {
                                        needRetry.wait();
                                    }
                                }
                                reconnect();
                            } catch (InterruptedException e) {
                            } catch (Exception e) {
                                logger.error("reconnect error" + StackTraceUtil.getStackTrace(e));
                            }
                        }
                    }

                }, "reconnect thread");
        // Daemon, so this thread alone never keeps the JVM running.
        retryThread.setDaemon(true);
        retryThread.setPriority(Thread.NORM_PRIORITY);
        retryThread.start();
    }

    /**
     * Returns the cached instance for appKey; once one exists, the other arguments are ignored.
     * Two racing callers may both build an instance, and putIfAbsent keeps only the first.
     */
    public static GtPush getInstance(String host, int port, String appKey, String masterSecret, ReceptionHandler handler) {
        GtPush push = pushInstances.get(appKey);
        if (null == push) {
            GtPush temp = new GtPush(host, port, appKey, masterSecret, handler);
            push = pushInstances.putIfAbsent(appKey, temp);
            push = push == null ? temp : push;
            // The losing instance is closed to tear down its channels and thread. Its
            // remove(appKey, this) leaves the winner's entry in place.
            if (push != temp) {
                temp.close();
            }
        }
        return push;
    }


    /**
     * Same as the other overload, but it also registers an HTTP client for appKey if none exists
     * yet. An existing client keeps the httpUrl it was built with.
     */
    public static GtPush getInstance(String host, int port, String appKey, String masterSecret, ReceptionHandler handler,
                                           String httpUrl) {
        GtPush push = getInstance(host, port, appKey, masterSecret, handler);

        if( null == httpPushInstances.get(appKey)){
            httpPushInstances.putIfAbsent(appKey, new IGtPush(httpUrl, appKey, masterSecret));
        }
        return push;
    }


    /**
     * Replaces channelList with a fresh list and connects channelNum channels in parallel. Each
     * task waits for ClientSession to register the Netty channel id, attaches the handler and this
     * instance, and adds the channel to the list. When all tasks end or a minute passes, a
     * non-empty list stops the retry signal and an empty one raises it.
     */
    private void initConnect() {
        logger.debug("begin to connect to " + host + ":" + port);
        channelList = new ArrayList<ClientChannel>();
        // Cleared first so that an earlier success cannot suppress the reconnectStart call below.
        authSuccess.getAndSet(false);

        // Counted down in finally, so failed or timed-out tasks still release the wait.
        final CountDownLatch latch = new CountDownLatch(channelNum);
        for (int i = 0; i < channelNum; i++) {
            exec.execute(new Runnable() {
                public void run() {
                    try {
                        ChannelFuture singleFuture = bootstrap.connect(new InetSocketAddress(host, port));
                        Channel nettyChannel = singleFuture.getChannel();
                        ClientChannel channel = ClientSession.getChannel(nettyChannel.getId());
                        int num = 0;
                        int sleepTime = 10;
                        // With the 10 ms step, the total wait is connectTimeout seconds.
                        int maxTimes = connectTimeout * 1000 / sleepTime;
                        while(channel == null && num++ < maxTimes ) {
                            try {
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException e) {
                            }
                            channel = ClientSession.getChannel(nettyChannel.getId());
                        }
                        if(channel != null) {
                            channel.setReceptionHandler(handler);
                            channel.setPush(GtPush.this);
                            // Tasks add concurrently and ArrayList is not thread-safe, so adds
                            // lock the list.
                            synchronized (channelList){
                                channelList.add(channel);
                            }
                        }
                    } catch(Exception e) {
                        return;
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }

        try {
            // The result of the wait is ignored; after a minute the decision below uses whatever
            // channels have been added so far.
            latch.await(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
        }

        if(channelList.size() > 0) {
            reconnectStop();
            logger.debug("connect to " + host + ":" + port + " success");
        } else {
            reconnectStart();
            logger.debug("connect to " + host + ":" + port + " failed");
        }

        // Restarts rotation at the first channel of the new list.
        channelIndex.getAndSet(0);
    }

    /**
     * Authenticates every open channel in parallel using one signature over appKey, masterSecret
     * and a shared timestamp; each request gets its own seqId. Returns true if any channel replies
     * code "0", and resets retryTimes in that case. A null or empty list returns false without
     * signalling a retry.
     */
    public boolean connect() throws IOException {
        final long timeStamp = System.currentTimeMillis();
        final AtomicBoolean flag = new AtomicBoolean(false);
        final AtomicBoolean redirect = new AtomicBoolean(false);
        try {
            if(channelList == null || channelList.size() == 0) {
                return false;
            }

            logger.debug("begin to check auth");
            final String sign = SignUtil.getSign(appKey, masterSecret, timeStamp);

            final CountDownLatch latch = new CountDownLatch(channelList.size());
            for (int i = 0; i < channelList.size(); i++) {
                final ClientChannel channel = channelList.get(i);

                // A closed channel counts down at once so the latch can still reach zero.
                if (channel.isClose()) {
                    latch.countDown();
                    continue;
                }
                exec.execute(new Runnable() {
                    public void run() {
                        String seqId = UUID.randomUUID().toString();
                        GtReq.GtAuth auth = GtReq.GtAuth.newBuilder()
                                .setAppkey(appKey).setSign(sign).setTimestamp(timeStamp)
                                .setSeqId(seqId).build();
                        try {
                            Map<String, Object> response = channel.write(auth, seqId);
                            // The reply code is compared as a String: "0" means authenticated, "5"
                            // means redirect.
                            if ("0".equals(response.get("code"))) {
                                channel.setAuthSuccess(true);
                                channel.setClosed(false);
                                logger.debug("check auth success");
                                flag.getAndSet(true);
                            } else if ("5".equals(response.get("code"))){
                                String redirectAddress = (String) response.get("redirectAddress");
                                // Written from worker threads, so if several channels redirect,
                                // the last write wins.
                                host = redirectAddress;
                                redirect.getAndSet(true);
                                channel.setAuthSuccess(false);
                                logger.debug("appKey[" + appKey + "] need to redirect to host["+ host +"]");
                            } else {
                                channel.setAuthSuccess(false);
                            }
                        } catch(Exception e) {
                            logger.error(StackTraceUtil.getStackTrace(e));
                        } finally {
                            latch.countDown();
                        }
                    }
                });
            }

            try {
                // Channels that have not answered within the minute simply do not count toward
                // success.
                latch.await(1, TimeUnit.MINUTES);
            } catch (Exception e) {
            }

            boolean authResult = flag.get();

            if (authResult) {
                authSuccess.getAndSet(true);
                retryTimes.getAndSet(0);
                return authResult;
            }

            // With no success and no redirect, the retry thread is signalled. A redirect instead
            // goes through reconnect, which finds no authenticated channel left, rebuilds the pool
            // against the new host and calls connect again.
            if(!redirect.get()){
                reconnectStart();
                logger.debug("check auth failed");
                return authResult;
            } else {
                return reconnect();
            }
        } catch (Exception e) {
            reconnectStart();
            logger.error("check auth failed: " + StackTraceUtil.getStackTrace(e));
            throw new RuntimeException("host:[" + host +"]" + "连接服务器失败:" + StackTraceUtil.getStackTrace(e),e);
        }
    }

    /**
     * Marks the normal close first, so the retry loop and isNeedReconnect stop. It then closes the
     * channels, wakes the retry thread, drops this instance from the cache only if it is still the
     * cached one, and closes the Netty side.
     */
    public void close() {
        normalClosed.getAndSet(true);
        closeForce();
        this.retryThread.interrupt();
        pushInstances.remove(this.appKey, this);
        super.close();
    }

    /**
     * Closes every channel in the current list but leaves them in it; isNeedReconnect prunes them
     * later.
     */
    private void closeForce() {
        for (int i = 0; i < channelList.size(); i++) {
            ClientChannel clientChannel = channelList.get(i);
            clientChannel.close(false);
        }
    }

    /**
     * A channel is usable only when it is open and authenticated.
     */
    private boolean checkChannel(ClientChannel channel) {
        if (channel.isClose() || !channel.isAuthSuccess()) {
            return false;
        }

        return true;
    }

    /**
     * After a full pass that finds no usable channel, it calls reconnect and returns the next
     * channel of the resulting list without checking it, or null when that list is empty. A null
     * result makes the caller's write fail inside its try, so the caller throws a
     * RuntimeException.
     */
    private ClientChannel getChannel() {
        ClientChannel channel = null;
        // reconnect prunes or replaces channelList, so rotate over one list while holding it.
        List<ClientChannel> channels = channelList;

        synchronized (channels) {
            for (int i = 0; i < channels.size(); i++) {
                // Index grows on every call and wraps; e.g. with 3 channels, index 7 picks 7 % 3 = 1.
                channel = channels.get(Math.floorMod(channelIndex.getAndIncrement(), channels.size()));

                if (checkChannel(channel)) {
                    break;
                }
                channel = null;
            }
        }

        if (channel != null) {
            return channel;
        } else {
            reconnect();
            // Read again because reconnect may have installed a new list.
            channels = channelList;
            synchronized (channels) {
                if (channels.size() > 0) {
                    return channels.get(Math.floorMod(channelIndex.getAndIncrement(), channels.size()));
                } else {
                    return null;
                }
            }
        }
    }

    public IPushResult pushMessageToSingle(SingleMessage message, Target target) {
        // The null requestId makes the overload generate one.
        return pushMessageToSingle(message, target, null);
    }

    /**
     * Builds an MMPMessage from the message data and a Target, writes them over a rotated channel,
     * and returns the raw response map inside a PushResult.
     */
    public IPushResult pushMessageToSingle(SingleMessage message, Target target, String requestId) throws PushSingleException {
        if (requestId == null || "".equals(requestId.trim())) {
            requestId = UUID.randomUUID().toString();
        }
        PushResult pushResult = new PushResult();
        try {
            String seqId = UUID.randomUUID().toString();
            String extraData = message.getData().getTransmissionContent();
            // Null transmission content is sent as an empty string; the same holds for a null
            // client id or alias in the target.
            extraData = (extraData == null ? "" : extraData);

            GtReq.MMPMessage msg = GtReq.MMPMessage.newBuilder().setExtraData(extraData)
                    .setTransparent(message.getData().getTransparent()).setMsgOfflineExpire(message.getOfflineExpireTime()).setIsOffline(message.isOffline())
                    .setPriority(message.getPriority())
                    .build();
            GtReq.Target gtTarget = GtReq.Target.newBuilder().setAppId(target.getAppId())
                    .setClientId(target.getClientId() == null ? "" : target.getClientId())
                    .setAlias(target.getAlias() == null ? "" : target.getAlias()).build();

            GtReq.PushMMPSingleMessage singleMessage = GtReq.PushMMPSingleMessage
                    .newBuilder().setMessage(msg).setTarget(gtTarget).setSeqId(seqId).build();

            ClientChannel channel = getChannel();
            Map<String, Object> response = channel.write(singleMessage, seqId);
            // The counter grows only after write returns without throwing.
            ClientStatus.singleMsgs.incrementAndGet();
            pushResult.setResponse(response);

            return pushResult;
        } catch (Exception e) {
            logger.error("host:[" + host +"]" + "pushMessageToSingle:" + StackTraceUtil.getStackTrace(e));
            throw new RuntimeException("host:[" + host + "]" + "推送失败:"
                    + StackTraceUtil.getStackTrace(e), e);
        }
    }

    /**
     * Creates one task id, then pages through listProvider from page 0, pushing each page and
     * handing its result to listener, until getClientList returns null. An empty page is still
     * pushed. Any exception stops the remaining pages and is rethrown.
     */
    public void pushMessageToList(ListMessage message, IListProvider listProvider, IPushEventListener listener) {
        try{
            String taskId = getContentId(message);
            int page = 0;
            while(true){
                List<Target> targetList = listProvider.getClientList(page);
                if(targetList == null){
                    break;
                }

                IPushResult pushResult =  pushMessageToList(taskId, targetList);
                listener.process(pushResult);
                page++ ;

            }
        }  catch (Exception e) {
            logger.error("host:[" + host +"]" + "pushMessageToList:" + StackTraceUtil.getStackTrace(e));
            throw new RuntimeException("host:[" + host + "]" + "推送失败:"
                    + StackTraceUtil.getStackTrace(e), e);
        }
    }

    public String getContentId(ListMessage message) {
        return getListMessageContentId(message, null);

    }

    public String getContentId(ListMessage message, String taskGroupName) {
        return getListMessageContentId(message, taskGroupName);
    }

    /**
     * Starts a batch task on the server with the message and the group name, sent as empty when
     * null, and returns the taskId the server assigns.
     */
    private String getListMessageContentId(ListMessage message, String taskGroupName) {
        try {
            String seqId = UUID.randomUUID().toString();
            String extraData = message.getData().getTransmissionContent();
            extraData = (extraData == null ? "" : extraData);
            GtReq.MMPMessage msg = GtReq.MMPMessage.newBuilder().setExtraData(extraData)
                    .setTransparent(message.getData().getTransparent()).setMsgOfflineExpire(message.getOfflineExpireTime()).setIsOffline(message.isOffline())
                    .setPriority(message.getPriority())
                    .build();
            taskGroupName = (taskGroupName == null ? "" : taskGroupName);
            GtReq.StartMMPBatchTask startBatch = GtReq.StartMMPBatchTask.newBuilder().setMessage(msg).setExpire(72)
                    .setSeqId(seqId).setTaskGroupName(taskGroupName).build();
            ClientChannel channel = getChannel();

            Map<String, Object> response = channel.write(startBatch, seqId);
            String result = (String)response.get("result");
            String info = (String)response.get("info");
            // A result of "failed", in any letter case, becomes an exception that carries the
            // server's info text.
            if(result.equalsIgnoreCase("failed")) {
                throw new Exception("Get taskId error. Info: " + info);
            }
            return (String) response.get("taskId");
        } catch (Exception e) {
            logger.error("host:[" + host +"]" + "getContentId:" + StackTraceUtil.getStackTrace(e));
            throw new RuntimeException("host:[" + host + "]" + "获取taskId失败:"
                    + StackTraceUtil.getStackTrace(e), e);
        }
    }

    /**
     * Returns true only when the server replies with result "success_endBatch". Any other reply
     * gives false, and transport errors throw.
     */
    public boolean cancelContentId(String taskId) {
        boolean success = false;
        try {
            String seqId = UUID.randomUUID().toString();
            GtReq.EndBatchTask endTask = GtReq.EndBatchTask.newBuilder().setTaskId(taskId).setSeqId(seqId)
                    .build();

            ClientChannel channel = getChannel();

            Map<String, Object> response = channel.write(endTask, seqId);
            if ("success_endBatch".equals(response.get("result"))) {
                success = true;
            }
            return success;
        } catch (Exception e) {
            logger.error("host:[" + host +"]" + "cancleContentId:" + StackTraceUtil.getStackTrace(e));
            throw new RuntimeException("host:[" + host + "]" + "取消taskId失败:"
                    + StackTraceUtil.getStackTrace(e), e);
        }
    }

    /**
     * Sends every target in one PushListMessage under an existing task id. The list counter grows
     * by the list size, so 200 targets add 200.
     */
    public IPushResult pushMessageToList(String taskId, List<Target> targetList) {
        PushResult pushResult = new PushResult();
        try {
            String seqId = UUID.randomUUID().toString();
            List<GtReq.Target> targets = new ArrayList<GtReq.Target>();
            for (Target target : targetList) {
                GtReq.Target gtTarget = GtReq.Target.newBuilder().setAppId(target.getAppId())
                        .setClientId(target.getClientId() == null ? "" : target.getClientId())
                        .setAlias(target.getAlias() == null ? "" : target.getAlias()).build();
                targets.add(gtTarget);
            }

            GtReq.PushListMessage message = GtReq.PushListMessage.newBuilder().setTaskId(taskId)
                    .setSeqId(seqId).addAllTargets(targets).build();

            ClientChannel channel = getChannel();

            Map<String, Object> response = channel.write(message, seqId);
            ClientStatus.listMsgs.addAndGet(targetList.size());

            pushResult.setResponse(response);

            return pushResult;
        } catch (Exception e) {
            logger.error("host:[" + host +"]" + "pushMessageToList:" + StackTraceUtil.getStackTrace(e));
            throw new RuntimeException("host:[" + host + "]" + "pushMessageToList失败:"
                    + StackTraceUtil.getStackTrace(e), e);
        }
    }


    public IPushResult pushMessageToApp(AppMessage message) {
        // The null group name is passed through to the HTTP client.
        return pushMessageToApp(message, null);

    }


    /**
     * Goes over HTTP rather than the TCP channels. It throws if no HTTP client was registered for
     * appKey.
     */
    public IPushResult pushMessageToApp(AppMessage message, String taskGroupName) {
        IGtPush igtPush = getHttpPushInstance();

        // Sends the time in milliseconds, e.g. 3600 as 3600000, and leaves the caller's message as
        // it was.
        long offlineExpireTime = message.getOfflineExpireTime();
        message.setOfflineExpireTime(offlineExpireTime * 1000L);
        try {
            return igtPush.pushMessageToApp(message, taskGroupName);
        } finally {
            message.setOfflineExpireTime(offlineExpireTime);
        }
    }

    /**
     * Runs under reconnectLock. It returns true without acting when the client was closed normally
     * or when an open, authenticated channel remains. Otherwise it closes all channels, rebuilds
     * the pool and authenticates it, and returns connect's result.
     */
    public boolean reconnect() {
        synchronized(reconnectLock) {
            if(!isNeedReconnect()) {
                return true;
            }
            closeForce();
            // For example, at retryTimes 3 it sleeps, then counts to 4; a successful connect
            // resets the count to 0.
            if(retryTimes.get() >= 3) {
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                }
            }
            try {
                retryTimes.incrementAndGet();
                initConnect();
                return connect();
            } catch (IOException e) {
                logger.error("reconnect error", e);
            }
            return false;
        }
    }

    /**
     * Removes closed or unauthenticated channels from the current list and reports true only when
     * none remain. After close it always returns false.
     */
    private boolean isNeedReconnect() {
        if (isNormalClosed()) {
            return false;
        }
        synchronized (channelList) {
            Iterator<ClientChannel> iter = channelList.iterator();
            while(iter.hasNext()) {
                ClientChannel channel = iter.next();
                if(channel.isClose() || !channel.isAuthSuccess()) {
                    iter.remove();
                }
            }
        }

        if(channelList.size() == 0) {
            return true;
        }

        return false;
    }

    private boolean isNormalClosed() {
        return this.normalClosed.get();
    }

    /**
     * Sets needRetry and wakes the retry thread, unless the client is already authenticated.
     */
    private void reconnectStart() {
        synchronized(needRetry) {
            if(this.authSuccess.get()) {
                return;
            }
            this.needRetry.getAndSet(true);
            try {
                needRetry.notifyAll();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Clearing the flag makes the retry thread wait again at its next check.
     */
    private void reconnectStop() {
        synchronized(needRetry) {
            this.needRetry.getAndSet(false);
        }
    }

    /**
     * Returns the server's boolean result; a missing or non-Boolean result gives false. Unlike the
     * other requests, this one also carries appKey.
     */
    public boolean stop(String taskId) {
        try {
            String seqId = UUID.randomUUID().toString();

            GtReq.StopBatchTask message = GtReq.StopBatchTask.newBuilder().setTaskId(taskId).setSeqId(seqId).setAppkey(this.appKey).build();
            ClientChannel channel = getChannel();
            final Map<String, Object> response = channel.write(message, seqId);
            if (response.get("result") == null || !(response.get("result") instanceof Boolean)) {
                return false;
            }
            return (Boolean) response.get("result");
        } catch (Exception e) {
            logger.error("host:[" + host + "]" + "  stop task error." + StackTraceUtil.getStackTrace(e));
            throw new RuntimeException("host:[" + host + "]" + " stop task error." + StackTraceUtil.getStackTrace(e), e);
        }
    }

    public IPushResult pushMessageToGroup(String appId, GroupMessage gMessage)
    {
        return null;
    }

    public IBatch getBatch() {
        throw new UnsupportedOperationException("not support now");
    }

    /**
     * Throws when this app key's instance was created without the getInstance overload that takes
     * httpUrl.
     */
    private IGtPush getHttpPushInstance(){
        IGtPush igtPush = httpPushInstances.get(this.appKey);
        if(null == igtPush){
            throw new RuntimeException("HttpPushInstance Undefind, that may cause by doesn't use " +
                    "the method of " +
                    "\"GtPush getInstance(String host, int port, String appKey, String masterSecret, ReceptionHandler handler, String httpUrl)"+
                    "\" to get GtPush instance");
        }
        return igtPush;
    }

}
