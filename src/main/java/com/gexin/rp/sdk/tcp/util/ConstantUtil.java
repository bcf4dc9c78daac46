package com.gexin.rp.sdk.tcp.util;

public class ConstantUtil {

    public static int appId_channels = 3;

    /**
     * Seconds GtPush waits for a new channel to connect.
     */
    public static int connect_timeout = 5;

    /**
     * Seconds ClientChannel.write waits for the reply.
     */
    public static int response_timeout = 30;

}
