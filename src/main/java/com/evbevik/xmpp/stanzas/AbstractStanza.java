package com.evbevik.xmpp.stanzas;

import com.evbevik.xml.Element;

/**
 * What iq, message and presence stanzas share: the XMPP addresses, the id, and the sender's and
 * target's numbers in the attributes "cfrom" and "cto", by which the server routes between users.
 */
public abstract class AbstractStanza extends Element {

    /**
     * The name is the element name: iq, message or presence.
     */
    protected AbstractStanza(String name) {
        super(name);
    }

    public String getTo() {
        return getAttribute("to");
    }

    public void setTo(String to) {
        setAttribute("to", to);
    }

    public String getFrom() {
        return getAttribute("from");
    }

    public void setFrom(String from) {
        setAttribute("from", from);
    }

    public String getId() {
        return getAttribute("id");
    }

    public void setId(String id) {
        setAttribute("id", id);
    }

    /**
     * Numbers are kept as text here; callers parse them when needed.
     */
    public String getCFrom() {
        return getAttribute("cfrom");
    }

    public void setCFrom(String cFrom) {
        setAttribute("cfrom", cFrom);
    }

    public String getCTo() {
        return getAttribute("cto");
    }

    public void setCTo(String cTo) {
        setAttribute("cto", cTo);
    }
}
