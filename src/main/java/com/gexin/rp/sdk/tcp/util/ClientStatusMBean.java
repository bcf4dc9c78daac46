/*
 * Standard MBean interface; its name is ClientStatus plus MBean, as JMX requires.
 */
package com.gexin.rp.sdk.tcp.util;

public interface ClientStatusMBean {

    long getSingleMsgs();

    long getListMsgs();

}
