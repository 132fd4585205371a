/*
 * Receives each presence stanza read from the stream, as a PresencePacket.
 */
package com.evbevik.xmpp;

import com.evbevik.xmpp.stanzas.PresencePacket;

public interface OnPresencePacketReceived {
    void onPresencePacketReceived(PresencePacket packet);
}
