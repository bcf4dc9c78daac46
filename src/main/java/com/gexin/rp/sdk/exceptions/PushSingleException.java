/*
 * Unchecked exception declared by the requestId overload of pushMessageToSingle.
 */
package com.gexin.rp.sdk.exceptions;

public class PushSingleException extends RuntimeException {
}
