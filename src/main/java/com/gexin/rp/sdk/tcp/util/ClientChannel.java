/*
 * A connection to the push server that matches replies to requests. write registers a one-slot
 * queue under the seqId, sends the message and blocks for the reply; receive, called on netty's
 * thread, turns each message into a field map and drops it into the queue waiting for its seqId,
 * or passes it to the ReceptionHandler together with the IIGtPush set through setPush. Closing
 * puts the shared CLOSED map into every waiting queue, so blocked writers fail at once instead of
 * waiting out the timeout.
 */
package com.gexin.rp.sdk.tcp.util;

import com.gexin.rp.sdk.base.IIGtPush;
import com.gexin.rp.sdk.tcp.ReceptionHandler;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;

/**
 * One connection to the push server. Replies reach the write() that waits for their seqId; every
 * other server message goes to the ReceptionHandler.
 */
public class ClientChannel {

    private static Logger logger = Logger.getLogger(ClientChannel.class);

    /**
     * Handed to the writers still waiting when the channel closes.
     */
    private static final Map<String, Object> CLOSED = new HashMap<String, Object>();

    private Channel channel;
    private ReceptionHandler handler;
    private IIGtPush push;
    private volatile boolean closed = false;
    private volatile boolean authSuccess = false;

    /**
     * seqId to the one-slot queue its writer waits on; each entry lives only while its write runs.
     */
    private ConcurrentHashMap<String, BlockingQueue<Map<String, Object>>> waiting = new ConcurrentHashMap<String, BlockingQueue<Map<String, Object>>>();

    public ClientChannel(Channel channel) {
        this.channel = channel;
    }

    public Map<String, Object> write(Message message, String seqId) throws Exception {
        // Capacity 1: one reply or one CLOSED fills it, and any later offer is dropped.
        BlockingQueue<Map<String, Object>> reply = new ArrayBlockingQueue<Map<String, Object>>(1);
        // The queue is registered before the closed check and the write: a close that happens
        // first makes the check throw, and one that happens after it finds the queue and offers
        // CLOSED, so no writer is left waiting the full timeout. A second write with the same
        // seqId replaces the first one's queue, and the first then times out.
        waiting.put(seqId, reply);
        try {
            if (closed) {
                throw new IOException("channel " + channel.getId() + " is closed");
            }
            channel.write(message);
            // Waits ConstantUtil.response_timeout seconds, 30 by default.
            Map<String, Object> response = reply.poll(ConstantUtil.response_timeout, TimeUnit.SECONDS);
            if (response == null) {
                throw new TimeoutException("no reply to " + seqId + " in " + ConstantUtil.response_timeout + " s");
            }
            if (response == CLOSED) {
                throw new IOException("channel " + channel.getId() + " closed before the reply to " + seqId);
            }
            return response;
        } finally {
            // Runs on every exit path; a reply that arrives after this is routed to the handler,
            // since its seqId is no longer waited on.
            waiting.remove(seqId);
        }
    }

    /**
     * Turns the message into a map keyed by field name; fields left at their default are absent.
     */
    public void receive(Message message) {
        // Field names become the keys, so a message with a seqId field gives {"seqId": ...} plus
        // its other set fields.
        Map<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<FieldDescriptor, Object> field : message.getAllFields().entrySet()) {
            map.put(field.getKey().getName(), field.getValue());
        }
        // The seqId field, when set, must be a string or this cast throws.
        String seqId = (String) map.get("seqId");
        // Messages without a seqId, and replies nobody is waiting for, go to the handler.
        BlockingQueue<Map<String, Object>> reply = seqId == null ? null : waiting.get(seqId);
        if (reply != null) {
            // offer never blocks; a second reply for the same seqId is dropped.
            reply.offer(map);
        } else if (handler != null) {
            // The handler is given the push set through setPush, which is null if setPush was
            // never called.
            handler.receive(push, map);
        } else {
            logger.warn("no handler for server message " + map);
        }
    }

    public void close(boolean awaitClosed) {
        // Marking the channel closed first wakes the waiting writers before the netty close
        // completes; the later channelClosed offers CLOSED again, and the full queues drop it.
        setClosed(true);
        ChannelFuture future = channel.close();
        if (awaitClosed) {
            // With awaitClosed the caller blocks until netty has closed the channel.
            future.awaitUninterruptibly();
        }
    }

    public boolean isClose() {
        return closed;
    }

    public void setClosed(boolean closed) {
        // setClosed(false) only resets the flag and wakes no one.
        this.closed = closed;
        if (closed) {
            for (BlockingQueue<Map<String, Object>> reply : waiting.values()) {
                reply.offer(CLOSED);
            }
        }
    }

    public boolean isAuthSuccess() {
        return authSuccess;
    }

    public void setAuthSuccess(boolean authSuccess) {
        this.authSuccess = authSuccess;
    }

    public void setReceptionHandler(ReceptionHandler handler) {
        this.handler = handler;
    }

    public void setPush(IIGtPush push) {
        this.push = push;
    }

}
