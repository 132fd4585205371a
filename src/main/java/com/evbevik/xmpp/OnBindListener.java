package com.evbevik.xmpp;

/**
 * Called once the resource is bound, before the connection reports itself online.
 */
public interface OnBindListener {
    /**
     * Runs on the reading thread, when the connection already accepts packets.
     */
    void onBind(XmppConnection connection);
}
