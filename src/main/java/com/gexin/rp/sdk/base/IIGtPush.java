/*
 * The push operations a client offers: a single push to one Target, list pushes, app pushes, group
 * pushes and a batch. A list push works in two ways: handing over a ListMessage with an
 * IListProvider that yields pages of targets, with the IPushEventListener called per page, or
 * first turning the ListMessage into a taskId with getContentId and then pushing that taskId to a
 * target list. The taskId is also what cancelContentId and stop take.
 */
package com.gexin.rp.sdk.base;

import com.gexin.rp.sdk.base.impl.AppMessage;
import com.gexin.rp.sdk.base.impl.GroupMessage;
import com.gexin.rp.sdk.base.impl.ListMessage;
import com.gexin.rp.sdk.base.impl.SingleMessage;
import com.gexin.rp.sdk.base.impl.Target;
import com.gexin.rp.sdk.exceptions.PushSingleException;

import java.util.List;

public interface IIGtPush {

    IPushResult pushMessageToSingle(SingleMessage message, Target target);

    /**
     * The requestId overload declares the unchecked PushSingleException.
     */
    IPushResult pushMessageToSingle(SingleMessage message, Target target, String requestId) throws PushSingleException;

    void pushMessageToList(ListMessage message, IListProvider listProvider, IPushEventListener listener);

    IPushResult pushMessageToList(String taskId, List<Target> targetList);

    String getContentId(ListMessage message);

    String getContentId(ListMessage message, String taskGroupName);

    boolean cancelContentId(String taskId);

    IPushResult pushMessageToApp(AppMessage message);

    IPushResult pushMessageToApp(AppMessage message, String taskGroupName);

    boolean stop(String taskId);

    IPushResult pushMessageToGroup(String appId, GroupMessage gMessage);

    IBatch getBatch();

}
