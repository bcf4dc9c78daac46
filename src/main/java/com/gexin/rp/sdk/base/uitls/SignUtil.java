/*
 * Computes the request signature that http IGtPush sends with each post, so masterSecret itself
 * never goes over the wire.
 */
package com.gexin.rp.sdk.base.uitls;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class SignUtil {

    /**
     * The lower-case hex MD5 of appKey, timestamp and masterSecret, in that order.
     */
    public static String getSign(String appKey, String masterSecret, long timestamp) throws Exception {
        // The timestamp joins as decimal text: appKey "k", timestamp 1000 and secret "s" are
        // hashed as the UTF-8 bytes of "k1000s".
        byte[] digest = MessageDigest.getInstance("MD5")
                .digest((appKey + timestamp + masterSecret).getBytes(StandardCharsets.UTF_8));
        StringBuilder sign = new StringBuilder();
        for (byte b : digest) {
            // %02x keeps a leading zero and writes a negative byte unsigned, so (byte) 5 gives
            // "05", (byte) -1 gives "ff", and the 16-byte digest gives 32 characters.
            sign.append(String.format("%02x", b));
        }
        return sign.toString();
    }

}
