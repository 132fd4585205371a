package com.evbevik.xmpp.jingle.stanzas;

import com.evbevik.xml.Element;
import com.evbevik.xmpp.stanzas.IqPacket;

/**
 * An iq of type set carrying a call signal in its "jingle" child (urn:xmpp:jingle:1).
 */
public class JinglePacket extends IqPacket {

    public JinglePacket() {
        super(TYPE_SET);
    }

    /**
     * Sets the action on the jingle child, adding that child the first time.
     */
    public void setAction(String action) {
        jingle().setAttribute("action", action);
    }

    /**
     * Reuses an existing jingle child, so repeated setters never add a second one.
     */
    private Element jingle() {
        Element jingle = findChild("jingle", "urn:xmpp:jingle:1");
        return jingle != null ? jingle : addChild("jingle", "urn:xmpp:jingle:1");
    }
}
