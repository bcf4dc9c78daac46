/*
 * Command-line walk through the GtPush client. It connects over TCP with the given host, port,
 * appKey and masterSecret, then pushes one template as a single, a list and an app message and
 * prints each reply. List pushes first need a taskId from getContentId, which pushMessageToList,
 * cancelContentId and stop then take. App pushes use the httpUrl argument. At the end it reads the
 * send counters over JMX, closes the client and exits the JVM.
 */
package com.gexin.rp.sdk.example;

import com.gexin.rp.sdk.base.impl.AppMessage;
import com.gexin.rp.sdk.base.impl.ListMessage;
import com.gexin.rp.sdk.base.impl.SingleMessage;
import com.gexin.rp.sdk.base.impl.Target;
import com.gexin.rp.sdk.tcp.client.GtPush;
import com.gexin.rp.sdk.tcp.util.ClientStatus;
import com.gexin.rp.sdk.template.TransmissionTemplate;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Runs every GtPush operation once and prints each result.
 * Usage: PushExample host port appKey masterSecret httpUrl
 */
public class PushExample {

    public static void main(String[] args) throws Exception {
        String appKey = args[2];
        // Arguments come in the order host, port, appKey, masterSecret, httpUrl; with fewer than
        // five, args[4] throws ArrayIndexOutOfBoundsException. The lambda gets server messages
        // that answer no request, such as the receipt of a push.
        GtPush push = GtPush.getInstance(args[0], Integer.parseInt(args[1]), appKey, args[3],
                (gtPush, result) -> System.out.println("received from the server: " + result), args[4]);
        // Prints false when sign-in fails, as it does with a wrong masterSecret.
        System.out.println("connect: " + push.connect());

        TransmissionTemplate template = new TransmissionTemplate();
        template.setAppId("exampleApp");
        template.setAppKey(appKey);
        template.setTransmissionContent("hello");
        SingleMessage single = new SingleMessage();
        single.setData(template);
        single.setOffline(true);
        // Milliseconds here: 3600 * 1000L is one hour, and the L makes the product a long.
        single.setOfflineExpireTime(3600 * 1000L);
        System.out.println("single push by clientId: " + push.pushMessageToSingle(single, target("client-1", null)).getResponse());
        // Same message, addressed by alias this time; target leaves clientId null.
        System.out.println("single push by alias: " + push.pushMessageToSingle(single, target(null, "alias-1")).getResponse());

        ListMessage list = new ListMessage();
        list.setData(template);
        String taskId = push.getContentId(list);
        System.out.println("getContentId: " + taskId);
        System.out.println("getContentId with a task group: " + push.getContentId(list, "group-1"));
        System.out.println("pushMessageToList by taskId: "
                + push.pushMessageToList(taskId, Arrays.asList(target("client-1", null), target("client-2", null))).getResponse());
        // Pages are asked for from 0: pages 0 and 1 give client-0 and client-1, page 2 gives null
        // and ends the push, so the lambda prints twice.
        push.pushMessageToList(list, page -> page < 2 ? Collections.singletonList(target("client-" + page, null)) : null,
                result -> System.out.println("pushMessageToList page: " + result.getResponse()));
        System.out.println("cancelContentId: " + push.cancelContentId(taskId));
        // stop gets a new taskId from getContentId, not the one cancelled above.
        System.out.println("stop: " + push.stop(push.getContentId(list)));

        AppMessage app = new AppMessage();
        app.setData(template);
        app.setAppIdList(Collections.singletonList("exampleApp"));
        // Set without the factor of 1000 used for the single message; GtPushTest expects this 3600
        // to reach the server as 3600000.
        app.setOfflineExpireTime(3600);
        System.out.println("pushMessageToApp: " + push.pushMessageToApp(app).getResponse());
        System.out.println("pushMessageToApp with a task group: " + push.pushMessageToApp(app, "group-1").getResponse());

        MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
        // Same form as MBeanUtils builds, domain:name=ClientStatus with the package as domain;
        // getAttribute throws if no bean is registered under that name.
        ObjectName name = new ObjectName(ClientStatus.class.getPackage().getName(), "name", "ClientStatus");
        // Attribute names follow the getters of ClientStatusMBean, so getSingleMsgs is read as
        // SingleMsgs.
        System.out.println("ClientStatus over JMX: SingleMsgs " + mbeans.getAttribute(name, "SingleMsgs")
                + ", ListMsgs " + mbeans.getAttribute(name, "ListMsgs"));
        push.close();
        System.out.println("closed");
        // GtPush's connection pool keeps idle threads for a minute.
        System.exit(0);
    }

    private static Target target(String clientId, String alias) {
        Target target = new Target();
        target.setAppId("exampleApp");
        target.setClientId(clientId);
        target.setAlias(alias);
        return target;
    }

}
