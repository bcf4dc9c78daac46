/*
 * Message type taken by pushMessageToGroup; adds nothing to Message.
 */
package com.gexin.rp.sdk.base.impl;

public class GroupMessage extends Message {
}
