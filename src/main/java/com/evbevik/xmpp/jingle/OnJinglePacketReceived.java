/*
 * A callback that is handed a received Jingle call-signal packet.
 */
package com.evbevik.xmpp.jingle;

import com.evbevik.xmpp.jingle.stanzas.JinglePacket;

public interface OnJinglePacketReceived {
    void onJinglePacketReceived(JinglePacket packet);
}
