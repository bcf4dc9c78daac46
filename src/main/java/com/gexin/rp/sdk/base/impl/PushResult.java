/*
 * Mutable IPushResult; http IGtPush fills the response map from the decoded JSON reply to each
 * post.
 */
package com.gexin.rp.sdk.base.impl;

import com.gexin.rp.sdk.base.IPushResult;

import java.util.Map;

public class PushResult implements IPushResult {

    private Map<String, Object> response;

    public Map<String, Object> getResponse() {
        return response;
    }

    public void setResponse(Map<String, Object> response) {
        this.response = response;
    }

}
