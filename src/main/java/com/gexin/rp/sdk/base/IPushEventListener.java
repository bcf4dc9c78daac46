/*
 * Callback given each push result, one for each page of a list push.
 */
package com.gexin.rp.sdk.base;

public interface IPushEventListener {

    void process(IPushResult result);

}
