package com.gexin.rp.sdk.tcp.util;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

public class MBeanUtils {

    /**
     * Registers the bean on the platform MBean server as domain:name=name. Throws if that name is
     * already registered.
     */
    public static void registerMBean(Object bean, String domain, String name) throws Exception {
        ManagementFactory.getPlatformMBeanServer().registerMBean(bean, new ObjectName(domain, "name", name));
    }

}
