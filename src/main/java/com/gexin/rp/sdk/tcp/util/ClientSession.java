/*
 * Static registry of the ClientChannels, shared by every NettyClient in the JVM and keyed by netty
 * channel id. NettyClient's handler adds an entry on connect, looks one up for every incoming
 * message and removes it on close, all from netty threads, so a ConcurrentHashMap holds it.
 * Lookups and removals of an unknown id return null, and a null id throws NullPointerException.
 */
package com.gexin.rp.sdk.tcp.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The open channels, keyed by netty channel id.
 */
public class ClientSession {

    private static ConcurrentHashMap<Integer, ClientChannel> channels = new ConcurrentHashMap<Integer, ClientChannel>();

    public static ClientChannel getChannel(Integer nettyChannelId) {
        return channels.get(nettyChannelId);
    }

    public static void addChannel(Integer nettyChannelId, ClientChannel channel) {
        channels.put(nettyChannelId, channel);
    }

    public static ClientChannel removeChannel(Integer nettyChannelId) {
        return channels.remove(nettyChannelId);
    }

}
