/*
 * Receives each message stanza read from the stream, as a MessagePacket.
 */
package com.evbevik.xmpp;

import com.evbevik.xmpp.stanzas.MessagePacket;

public interface OnMessagePacketReceived {
    void onMessagePacketReceived(MessagePacket packet);
}
