/*
 * Receives an IQ stanza: a reply to a request, or an unclaimed request.
 */
package com.evbevik.xmpp;

import com.evbevik.xmpp.stanzas.IqPacket;

public interface OnIqPacketReceived {
    void onIqPacketReceived(IqPacket packet);
}
