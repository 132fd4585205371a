/*
 * Notified after the current connection attempt has changed the account status.
 */
package com.evbevik.xmpp;

public interface OnStatusChanged {
    void onStatusChanged();
}
