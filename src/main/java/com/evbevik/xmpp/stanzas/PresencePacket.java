/*
 * A presence stanza; it adds nothing to what AbstractStanza provides.
 */
package com.evbevik.xmpp.stanzas;

public class PresencePacket extends AbstractStanza {

    public PresencePacket() {
        super("presence");
    }
}
