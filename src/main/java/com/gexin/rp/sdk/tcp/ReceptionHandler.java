/*
 * Callback that GtPush attaches to each of its channels; it receives the push client and a result
 * map.
 */
package com.gexin.rp.sdk.tcp;

import com.gexin.rp.sdk.base.IIGtPush;

import java.util.Map;

public interface ReceptionHandler {

    void receive(IIGtPush push, Map<String, Object> result);

}
