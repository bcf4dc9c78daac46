/*
 * Outcome of a push; the response map holds the fields of the server's reply.
 */
package com.gexin.rp.sdk.base;

import java.util.Map;

public interface IPushResult {

    Map<String, Object> getResponse();

}
