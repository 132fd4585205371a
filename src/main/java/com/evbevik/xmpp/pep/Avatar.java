package com.evbevik.xmpp.pep;

import com.evbevik.xml.Element;

/**
 * An avatar event of a number: its owner and what happened to the picture ("update" or
 * "delete"), read from
 * {@code <items node="urn:xmpp:avatar:metadata"><item xmlns="urn:xmpp:avatar"><lnum val="N"/>
 * <action val="update|delete"/></item></items>}.
 */
public class Avatar {
    /**
     * The number whose avatar changed; action holds the val as sent and is not checked against
     * update or delete.
     */
    public final long owner;
    public final String action;

    private Avatar(long owner, String action) {
        this.owner = owner;
        this.action = action;
    }

    /**
     * Null when the item, its lnum or action is missing, or the lnum is no number.
     */
    public static Avatar parseMetadata(Element items) {
        Element item = items.findChild("item", "urn:xmpp:avatar");
        if (item == null) {
            return null;
        }
        Element lnum = item.findChild("lnum");
        Element action = item.findChild("action");
        if (lnum == null || action == null || action.getAttribute("val") == null) {
            return null;
        }
        // A lnum without val also ends here as null, since Long.parseLong(null) throws
        // NumberFormatException.
        try {
            return new Avatar(Long.parseLong(lnum.getAttribute("val")), action.getAttribute("val"));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
