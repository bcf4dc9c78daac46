/*
 * Message type for list pushes; getContentId turns one into a taskId.
 */
package com.gexin.rp.sdk.base.impl;

public class ListMessage extends Message {
}
