package com.gexin.rp.sdk.template;

import com.google.gson.Gson;

/**
 * The content a push hands to the app on the device.
 */
public class TransmissionTemplate {

    private String appId;
    private String appKey;
    private String transmissionContent;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getTransmissionContent() {
        return transmissionContent;
    }

    public void setTransmissionContent(String transmissionContent) {
        this.transmissionContent = transmissionContent;
    }

    /**
     * The template's fields as JSON, which the device receives as the transparent message.
     */
    public String getTransparent() {
        return new Gson().toJson(this);
    }

}
