/*
 * Message for app pushes; IGtPush posts appIdList as the appIdList field of the request.
 */
package com.gexin.rp.sdk.base.impl;

import java.util.List;

public class AppMessage extends Message {

    private List<String> appIdList;

    public List<String> getAppIdList() {
        return appIdList;
    }

    public void setAppIdList(List<String> appIdList) {
        this.appIdList = appIdList;
    }

}
