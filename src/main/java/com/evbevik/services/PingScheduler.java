/*
 * Drives a keepalive through alarms: it records when data was last received and when a ping was
 * last sent, using elapsed-realtime milliseconds where 0 means never. Each check reports a pong
 * timeout, waits out a pending pong, asks the callback to send a ping, or sleeps until the ping
 * interval would expire, then sets a "ping" broadcast alarm for EventReceiver. Callers are
 * expected to call updateLastReceived on incoming data and check or checkShort on each alarm.
 */
package com.evbevik.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class PingScheduler {

    private static final String TAG = "PingScheduler";

    private long lastReceived;
    private long lastPingSent;

    private TimeoutInterface mTimeoutInterface;

    private static final int DEFAULT_PING_TIMEOUT = 150;
    private static final int DEFAULT_PONG_TIMEOUT = 10;

    /**
     * Timeouts are in seconds and are multiplied by 1000 wherever they are compared with elapsed
     * milliseconds.
     */
    private int pingTimeout = DEFAULT_PING_TIMEOUT; // in seconds
    private int pongTimeout = DEFAULT_PONG_TIMEOUT; //in seconds

    private Context context;

    private static final int ALARM_PING = 1;

    /**
     * onPingTimeout returns whether a ping was actually sent; only then is a pong awaited.
     */
    public interface TimeoutInterface {
        boolean onPingTimeout();
        void onPongTimeout();
    }

    public PingScheduler(Context context, int pingTimeout, int pongTimeout, TimeoutInterface timeoutInterface) {
        this.context = context;
        this.pingTimeout = pingTimeout;
        this.pongTimeout = pongTimeout;
        this.mTimeoutInterface = timeoutInterface;
    }

    public PingScheduler(Context context, TimeoutInterface timeoutInterface) {
        this.context = context;
        this.mTimeoutInterface = timeoutInterface;
    }

    public void updateLastReceived() {
        this.lastReceived = SystemClock.elapsedRealtime();
    }

    public void checkShort() {
        this.check(true);
    }

    public void check() {
        this.check(false);
    }

    /**
     * The short mode uses a tenth of the ping interval, for example 150 s becomes 15 s; with
     * integer division, an interval under 10 s becomes 0. A pong timeout is checked first, then a
     * pending pong, then whether a ping is due.
     */
    private void check(boolean isShortTimeout) {
        int newInterval = this.pingTimeout;
        if (isShortTimeout) {
            newInterval = this.pingTimeout/10;
        }

        if (this.pongTimeout()) {
            this.mTimeoutInterface.onPongTimeout();
        } else {
            if (this.waitingForPong()) {
                // Remaining pong wait: with a 10 s window and a ping sent 4 s ago this is 6000 ms.
                long wakeupTime = 1000*this.pongTimeout - (SystemClock.elapsedRealtime() - this.lastPingSent);
                this.scheduleWakeUpCall(wakeupTime, ALARM_PING);
            } else if (this.pingTimeout()) {
                if (this.mTimeoutInterface.onPingTimeout()) {
                    this.lastPingSent = SystemClock.elapsedRealtime();
                    this.scheduleWakeUpCall(1000*this.pongTimeout, ALARM_PING);
                } else {
                    this.scheduleWakeUpCall(1000*newInterval, ALARM_PING);
                }
            } else {
                // Time left until the interval elapses since the last received data: with 150 s
                // and data 40 s ago this is 110000 ms. The min keeps the result at 0 or above when
                // data is older than the interval.
                long wakeupTime = 1000*newInterval - Math.min(1000*newInterval, SystemClock.elapsedRealtime() - this.lastReceived);
                this.scheduleWakeUpCall(wakeupTime, ALARM_PING);
            }
        }
    }

    /**
     * Sends a ping unless one is already outstanding, meaning sent after the last received data;
     * reschedule forces a new one anyway.
     */
    public void ping(boolean reschedule) {
        boolean pinged = this.lastPingSent > this.lastReceived;
        if (!pinged || reschedule) {
            if (this.mTimeoutInterface.onPingTimeout()) {
                this.lastPingSent = SystemClock.elapsedRealtime();
                this.scheduleWakeUpCall(1000*this.pongTimeout, ALARM_PING);
            } else {
                this.scheduleWakeUpCall(1000*this.pingTimeout, ALARM_PING);
            }
        }
    }

    private boolean pongTimeout() {
        if (this.lastPingSent == 0) {
            return false;
        }

        if (this.lastReceived > this.lastPingSent) {
            return false;
        }

        // True only when a ping is outstanding and strictly more than the pong window has passed
        // since it was sent.
        return SystemClock.elapsedRealtime() - this.lastPingSent > 1000 * this.pongTimeout;
    }

    private boolean waitingForPong() {
        if (this.lastPingSent == 0) {
            return false;
        }

        return this.lastPingSent > this.lastReceived;
    }

    /**
     * Never having received anything counts as due, so the first check asks for a ping.
     */
    private boolean pingTimeout() {
        if (this.lastReceived == 0) {
            return true;
        }

        return SystemClock.elapsedRealtime() - this.lastReceived > 1000 * this.pingTimeout;
    }

    private void scheduleWakeUpCall(long delay, int requestCode) {
        // Adds a 1 s margin to the delay; a negative delay is scheduled 1 s ahead. Because the
        // request code and intent are the same each time, each call replaces the pending alarm
        // instead of adding another.
        long timeOffset = SystemClock.elapsedRealtime() + (delay >= 0 ? 1000 + delay : 1000);
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this.context, EventReceiver.class);
        intent.setAction("ping");
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this.context, requestCode, intent, 0);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeOffset, alarmIntent);
    }
}
