/*
 * Marker interface with no members, returned by IIGtPush.getBatch.
 */
package com.gexin.rp.sdk.base;

public interface IBatch {
}
