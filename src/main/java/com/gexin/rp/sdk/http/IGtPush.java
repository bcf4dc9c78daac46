/*
 * Client for the push service's HTTP API. Each operation builds a parameter map with an action
 * name and the message fields, and post adds the appkey, the timestamp and the sign, writes the
 * map as JSON to httpUrl and decodes the JSON reply into the response map. The only state is the
 * three constructor values, so calls share nothing and each opens its own connection. Any failure
 * on the way, from signing to parsing the reply, is logged and rethrown as a RuntimeException
 * naming httpUrl.
 */
package com.gexin.rp.sdk.http;

import com.gexin.rp.sdk.base.IPushResult;
import com.gexin.rp.sdk.base.impl.AppMessage;
import com.gexin.rp.sdk.base.impl.PushResult;
import com.gexin.rp.sdk.base.uitls.SignUtil;
import com.gexin.rp.sdk.base.uitls.StackTraceUtil;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The push service's HTTP API: each call posts a signed JSON request to httpUrl and returns the
 * JSON reply as the response map.
 */
public class IGtPush {

    private static Logger logger = Logger.getLogger(IGtPush.class);

    private String httpUrl;
    private String appKey;
    private String masterSecret;

    public IGtPush(String httpUrl, String appKey, String masterSecret) {
        this.httpUrl = httpUrl;
        this.appKey = appKey;
        this.masterSecret = masterSecret;
    }

    public IPushResult pushMessageToApp(AppMessage message) {
        // A null taskGroupName goes into the parameter map as null.
        return pushMessageToApp(message, null);
    }

    public IPushResult pushMessageToApp(AppMessage message, String taskGroupName) {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("action", "pushMessageToAppAction");
        param.put("appIdList", message.getAppIdList());
        // getData must be set: an AppMessage without a template throws NullPointerException here,
        // before anything is posted.
        param.put("transmissionContent", message.getData().getTransmissionContent());
        // The whole template goes along as JSON besides its transmissionContent, so the content is
        // sent twice.
        param.put("transparent", message.getData().getTransparent());
        param.put("isOffline", message.isOffline());
        param.put("offlineExpireTime", message.getOfflineExpireTime());
        param.put("priority", message.getPriority());
        param.put("taskGroupName", taskGroupName);
        PushResult pushResult = new PushResult();
        pushResult.setResponse(post(param));
        return pushResult;
    }

    /**
     * fromJson with the raw Map.class returns an unchecked raw Map.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> post(Map<String, Object> param) {
        try {
            // One timestamp is both sent and signed, so the server can rebuild the sign from the
            // appkey and timestamp fields.
            long timestamp = System.currentTimeMillis();
            param.put("appkey", appKey);
            param.put("timestamp", timestamp);
            param.put("sign", SignUtil.getSign(appKey, masterSecret, timestamp));
            Gson gson = new Gson();
            // A new connection per call; nothing is pooled or reused between posts.
            HttpURLConnection connection = (HttpURLConnection) new URL(httpUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                // The param map is written as JSON and the output stream is closed before the
                // reply is read.
                out.write(gson.toJson(param).getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws IOException for an error HTTP status, which lands in the catch
            // below.
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                // Gson reads JSON numbers in a raw Map as Double, so callers get 1.0 where the
                // reply had 1; strings such as "ok" stay strings.
                return gson.fromJson(in, Map.class);
            }
        } catch (Exception e) {
            logger.error("httpUrl:[" + httpUrl + "]" + StackTraceUtil.getStackTrace(e));
            // The message holds the URL and the full stack trace, and the original exception is
            // kept as the cause.
            throw new RuntimeException("httpUrl:[" + httpUrl + "]" + " http push error." + StackTraceUtil.getStackTrace(e), e);
        }
    }

}
