package com.evbevik.xmpp.stanzas;

import com.evbevik.xml.Element;

/**
 * A message stanza. Its type is an int: 0 chat, 2 normal, 3 groupchat, 4 error, 5 headline; a
 * missing or unknown type attribute reads as normal. Body, content type and bubble type are the
 * texts of the children "body", "contenttype" and "bubbletype".
 */
public class MessagePacket extends AbstractStanza {

    /**
     * The index is the type's int. Index 1 is null, so getType never returns 1.
     */
    private static final String[] TYPE_NAMES = {"chat", null, "normal", "groupchat", "error", "headline"};
    private static final int TYPE_NORMAL = 2;

    public MessagePacket() {
        super("message");
    }

    public void setType(int type) {
        setAttribute("type", TYPE_NAMES[type]);
    }

    public int getType() {
        String type = getAttribute("type");
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            // The null check skips the gap at 1 and leaves a missing type to the normal fallback.
            if (TYPE_NAMES[i] != null && TYPE_NAMES[i].equals(type)) {
                return i;
            }
        }
        return TYPE_NORMAL;
    }

    public void setBody(String body) {
        setChildContent("body", body);
    }

    public String getBody() {
        Element body = findChild("body");
        return body == null ? null : body.getContent();
    }

    public void setContentType(int contentType) {
        // Stored as decimal text; getContentType parses it back.
        setChildContent("contenttype", String.valueOf(contentType));
    }

    public int getContentType() {
        return getChildInt("contenttype");
    }

    public void setBubbleType(int bubbleType) {
        setChildContent("bubbletype", String.valueOf(bubbleType));
    }

    public int getBubbleType() {
        return getChildInt("bubbletype");
    }

    private void setChildContent(String name, String content) {
        // Reuses an existing child, so a second call replaces the text instead of adding another
        // child.
        Element child = findChild(name);
        (child != null ? child : addChild(name)).setContent(content);
    }

    /**
     * 0 when the child is absent; a text that is no number throws NumberFormatException.
     */
    private int getChildInt(String name) {
        Element child = findChild(name);
        return child == null ? 0 : Integer.parseInt(child.getContent());
    }
}
