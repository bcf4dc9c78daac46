/*
 * Message type for pushMessageToSingle; adds nothing to Message.
 */
package com.gexin.rp.sdk.base.impl;

public class SingleMessage extends Message {
}
