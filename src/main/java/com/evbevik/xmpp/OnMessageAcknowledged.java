package com.evbevik.xmpp;

/**
 * Called with the id of each sent message the server has acknowledged (stream management).
 */
public interface OnMessageAcknowledged {
    /**
     * Ids arrive in send order, after mWriteLock is released.
     */
    void onMessageAcknowledged(String msgId);
}
