/*
 * Contract for a message body that turns itself into bytes and rebuilds its state from bytes.
 */
package com.gexin.rp.sdk.tcp;

public interface IBody {
    public byte[] serialize();

    public void deserialize(byte[] data) throws Exception;
}
