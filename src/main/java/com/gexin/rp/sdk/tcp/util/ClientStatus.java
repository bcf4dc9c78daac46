/*
 * JMX view of two static send counters. The counters are public AtomicLongs that other code
 * increments; the getters only read them. GtPushTest shows that a single push adds 1 and a list
 * push to two targets adds 2.
 */
package com.gexin.rp.sdk.tcp.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts of what GtPush has sent, published over JMX.
 */
public class ClientStatus implements ClientStatusMBean {

    /**
     * Static, so every client in the JVM adds to the same count.
     */
    public static AtomicLong singleMsgs = new AtomicLong(0);
    public static AtomicLong listMsgs = new AtomicLong(0);

    private static ClientStatus instance = new ClientStatus();

    public static ClientStatus getInstace() {
        return instance;
    }

    public long getSingleMsgs() {
        return singleMsgs.get();
    }

    public long getListMsgs() {
        return listMsgs.get();
    }

}
