/*
 * Mutable addressee of a push: the appId it belongs to, and a clientId or an alias; the example's
 * target helper sets one and leaves the other null.
 */
package com.gexin.rp.sdk.base.impl;

/**
 * A device, named by its clientId or by an alias.
 */
public class Target {

    private String appId;
    private String clientId;
    private String alias;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

}
