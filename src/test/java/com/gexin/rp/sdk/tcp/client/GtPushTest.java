/*
 * Runs GtPush against PushServerStub instances on loopback. A shared client signs in once in
 * connect() and serves most tests; the tests of close, wrong secret, redirect, restart and late
 * start each build their own client with a distinct appKey and their own stub where needed, and
 * close both in finally. Replies are read from the push results, unsolicited server messages from
 * the received queue that the handler lambda fills, and what reached the server from the stub's
 * lines. Counters and the received queue are shared across tests, so tests must not assume an
 * order.
 */
package com.gexin.rp.sdk.tcp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gexin.rp.sdk.base.IPushResult;
import com.gexin.rp.sdk.base.impl.AppMessage;
import com.gexin.rp.sdk.base.impl.ListMessage;
import com.gexin.rp.sdk.base.impl.SingleMessage;
import com.gexin.rp.sdk.base.impl.Target;
import com.gexin.rp.sdk.stub.PushServerStub;
import com.gexin.rp.sdk.template.TransmissionTemplate;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GtPushTest {

    private static final String APP_KEY = "testKey";
    private static final String MASTER_SECRET = "testSecret";

    private static PushServerStub server;
    private static GtPush push;
    private static boolean connected;
    /**
     * Filled from netty threads by the handler lambda and drained by the receipt test.
     */
    private static BlockingQueue<Map<String, Object>> received = new LinkedBlockingQueue<Map<String, Object>>();

    @BeforeClass
    public static void connect() throws Exception {
        // Port 0 lets the stub pick a free port, read back from server.tcpPort and
        // server.httpPort.
        server = start("127.0.0.1", 0, APP_KEY, null);
        push = GtPush.getInstance("127.0.0.1", server.tcpPort, APP_KEY, MASTER_SECRET,
                (gtPush, result) -> received.add(result), "http://127.0.0.1:" + server.httpPort + "/");
        // The result is kept so that a failed sign-in shows up in connectSignsIn.
        connected = push.connect();
    }

    @AfterClass
    public static void close() {
        push.close();
        server.stop();
    }

    @Test
    public void connectSignsIn() {
        assertTrue(connected);
    }

    @Test
    public void singlePushIsAnsweredAndItsReceiptReachesTheHandler() throws Exception {
        Map<String, Object> response = pushSingle(push);
        assertEquals("ok", response.get("result"));
        Map<String, Object> receipt;
        // Receipts for other tests' pushes can sit in the shared queue, so this polls until the
        // receipt carrying this push's taskId, or null after 10 s with nothing new.
        do {
            receipt = received.poll(10, TimeUnit.SECONDS);
        } while (receipt != null && !response.get("taskId").equals(receipt.get("taskId")));
        assertNotNull(receipt);

        // The rotation index wraps past Integer.MAX_VALUE.
        Field index = GtPush.class.getDeclaredField("channelIndex");
        index.setAccessible(true);
        ((AtomicInteger) index.get(push)).set(Integer.MAX_VALUE);
        assertEquals("ok", pushSingle(push).get("result"));
        assertEquals("ok", pushSingle(push).get("result"));
    }

    @Test
    public void listTaskIsPushedByTaskIdAndCancelledOnce() {
        String taskId = push.getContentId(list("hello"), "group-1");
        Map<String, Object> response = push.pushMessageToList(taskId, Arrays.asList(target("c1"), target("c2"))).getResponse();
        assertEquals("ok", response.get("result"));
        // info holds the number of targets as a string, here "2" for c1 and c2.
        assertEquals("2", response.get("info"));
        assertTrue(push.cancelContentId(taskId));
        // A second cancel of the same taskId answers false.
        assertFalse(push.cancelContentId(taskId));
    }

    @Test
    public void listByProviderPushesEveryPageUntilTheNullPage() {
        List<Integer> pages = new ArrayList<Integer>();
        List<IPushResult> results = new ArrayList<IPushResult>();
        push.pushMessageToList(list("hello"), page -> {
            pages.add(page);
            return page < 2 ? Collections.singletonList(target("c" + page)) : null;
        }, results::add);
        // The provider is called for pages 0, 1 and 2, stopping at the null from page 2, and the
        // listener is called once per non-null page, so twice; both lists are complete when
        // pushMessageToList returns.
        assertEquals(Arrays.asList(0, 1, 2), pages);
        assertEquals(2, results.size());
        assertEquals("ok", results.get(1).getResponse().get("result"));
    }

    @Test
    public void stopAnswersTrueOnlyForAKeptTask() {
        assertTrue(push.stop(push.getContentId(list("hello"))));
        // An unknown taskId answers false.
        assertFalse(push.stop("no-such-task"));
    }

    @Test
    public void getContentIdThrowsWhenTheServerAnswersFailed() {
        try {
            // A null transmissionContent makes the stub answer failed, and getContentId turns that
            // into a RuntimeException.
            push.getContentId(list(null));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("Get taskId error"));
        }
    }

    @Test
    public void appPushGoesOverHttpWithTheSameExpireTimeEachTime() {
        AppMessage app = new AppMessage();
        app.setData(template("hello"));
        app.setAppIdList(Collections.singletonList("app"));
        app.setOfflineExpireTime(3600);
        assertEquals("ok", push.pushMessageToApp(app).getResponse().get("result"));
        assertEquals("ok", push.pushMessageToApp(app, "group-1").getResponse().get("result"));
        // 3600 set on the message must reach both posts as 3600000, so the scaling is not
        // compounded on the second call with the same AppMessage. The trailing comma keeps a value
        // such as 36000000 from matching.
        assertEquals(2, server.lines.stream().filter(line -> line.contains("\"offlineExpireTime\":3600000,")).count());
    }

    @Test
    public void countsAreReadableOverJmx() throws Exception {
        MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.gexin.rp.sdk.tcp.util", "name", "ClientStatus");
        // Baselines are read first because the counters are static and other tests push too.
        long singles = (Long) mbeans.getAttribute(name, "SingleMsgs");
        long lists = (Long) mbeans.getAttribute(name, "ListMsgs");
        pushSingle(push);
        push.pushMessageToList(push.getContentId(list("hello")), Arrays.asList(target("c1"), target("c2")));
        assertEquals(singles + 1, mbeans.getAttribute(name, "SingleMsgs"));
        // A list push adds one per target: two targets give 2.
        assertEquals(lists + 2, mbeans.getAttribute(name, "ListMsgs"));
    }

    @Test
    public void closeLetsALaterGetInstanceMakeANewOne() {
        // The five-argument overload passes no handler and no httpUrl, and connect is never
        // called.
        GtPush closed = GtPush.getInstance("127.0.0.1", server.tcpPort, "closeKey", MASTER_SECRET, null);
        closed.close();
        GtPush again = GtPush.getInstance("127.0.0.1", server.tcpPort, "closeKey", MASTER_SECRET, null);
        again.close();
        assertNotSame(closed, again);
    }

    @Test
    public void wrongSecretFailsSignInAndAppPushNeedsTheHttpUrl() throws Exception {
        PushServerStub other = start("127.0.0.1", 0, "otherKey", null);
        GtPush wrong = GtPush.getInstance("127.0.0.1", other.tcpPort, "otherKey", "wrongSecret", null);
        try {
            assertFalse(wrong.connect());
            // fail() throws AssertionError, which the catch for RuntimeException lets through, as
            // it does a true result from connect.
            wrong.pushMessageToApp(new AppMessage());
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("HttpPushInstance Undefind"));
        } finally {
            wrong.close();
            other.stop();
        }
    }

    @Test
    public void redirectSignsInOnTheOtherHost() throws Exception {
        PushServerStub first = start("127.0.0.1", 0, "redirectKey", "127.0.0.2");
        PushServerStub second = start("127.0.0.2", first.tcpPort, "redirectKey", null);
        GtPush redirected = GtPush.getInstance("127.0.0.1", first.tcpPort, "redirectKey", MASTER_SECRET, null);
        try {
            assertTrue(redirected.connect());
            assertEquals("ok", pushSingle(redirected).get("result"));
            // The stub logs the single message by its type name, which shows the push went to the
            // second host.
            assertTrue(second.lines.stream().anyMatch(line -> line.startsWith("PushMMPSingleMessage")));
        } finally {
            redirected.close();
            first.stop();
            second.stop();
        }
    }

    @Test
    public void pushAfterAServerRestartReconnects() throws Exception {
        PushServerStub before = start("127.0.0.1", 0, "restartKey", null);
        GtPush restarted = GtPush.getInstance("127.0.0.1", before.tcpPort, "restartKey", MASTER_SECRET, null);
        assertTrue(restarted.connect());
        // The client's channels to the old stub close here, and the new stub reuses the same port.
        before.stop();
        PushServerStub after = start("127.0.0.1", before.tcpPort, "restartKey", null);
        try {
            // Lets the client see its channels close.
            Thread.sleep(1000);
            assertEquals("ok", pushSingle(restarted).get("result"));
        } finally {
            restarted.close();
            after.stop();
        }
    }

    @Test
    public void retryThreadSignsInOnceTheServerIsUp() throws Exception {
        int port;
        // Binding to port 0 and closing at once yields a port that is free for now, so the client
        // starts with nothing listening.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // connect is never called, so only a retry inside the client can sign in.
        GtPush late = GtPush.getInstance("127.0.0.1", port, "lateKey", MASTER_SECRET, null);
        PushServerStub started = start("127.0.0.1", port, "lateKey", null);
        try {
            // Waits up to 60 s in 100 ms steps for the stub to log a line containing code: "0".
            long deadline = System.currentTimeMillis() + 60000;
            while (started.lines.stream().noneMatch(line -> line.contains("code: \"0\""))
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertTrue(started.lines.stream().anyMatch(line -> line.contains("code: \"0\"")));
            assertEquals("ok", pushSingle(late).get("result"));
        } finally {
            late.close();
            started.stop();
        }
    }

    private static PushServerStub start(String host, int port, String appKey, String redirectHost) throws Exception {
        // All stubs share MASTER_SECRET; tests pass a null redirectHost where no redirect is
        // wanted.
        PushServerStub stub = new PushServerStub(appKey, MASTER_SECRET, redirectHost);
        stub.start(host, port, 0);
        return stub;
    }

    /**
     * A message with offline left false and no expire time, sent to clientId c1 of app "app".
     */
    private static Map<String, Object> pushSingle(GtPush gtPush) {
        SingleMessage message = new SingleMessage();
        message.setData(template("hello"));
        return gtPush.pushMessageToSingle(message, target("c1")).getResponse();
    }

    private static ListMessage list(String content) {
        ListMessage message = new ListMessage();
        message.setData(template(content));
        return message;
    }

    /**
     * Only the content is set; appId and appKey stay null.
     */
    private static TransmissionTemplate template(String content) {
        TransmissionTemplate template = new TransmissionTemplate();
        template.setTransmissionContent(content);
        return template;
    }

    private static Target target(String clientId) {
        Target target = new Target();
        target.setAppId("app");
        target.setClientId(clientId);
        return target;
    }

}
