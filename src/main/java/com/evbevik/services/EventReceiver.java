package com.evbevik.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Wakes the service: its own alarms ("ping", "presence_timer"), the push actions ("gcm-message",
 * "refresh_gcm_token"), boot, shutdown and connectivity changes reach XmppConnectionService with
 * the same action and extras.
 */
public class EventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent originalIntent) {
        // An explicit intent to the service, carrying the broadcast's action and extras, so the
        // service sees the same request whatever woke it.
        final Intent intent = new Intent(context, XmppConnectionService.class);
        intent.setAction(originalIntent.getAction());
        if (originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        startXmppService(context, intent);
    }

    /**
     * Starts the service; where the platform refuses a start from the background, as a foreground
     * service that leaves the foreground at once.
     */
    public static void startXmppService(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            // startService throws IllegalStateException for a background start only from API 26
            // on, so startForegroundService, which needs API 26, is reached only there.
            intent.putExtra("needs_foreground_service", true);
            // A service started this way must call startForeground soon; the extra lets it know it
            // was started like this.
            context.startForegroundService(intent);
        }
    }
}
