/*
 * Presence records one number's online state together with two times from
 * SystemClock.elapsedRealtime: when the state was last set and when it was last confirmed by the
 * server. The getMillisecSince methods subtract these from the current elapsed time. That clock
 * counts from device boot, so values are unaffected by wall-clock changes but restart at each
 * reboot. lastOnline is kept exactly as passed in.
 */
package com.evbevik.entities;

import android.os.SystemClock;

public class Presence {
	// Some constants representing the different possible presences
	public final int PRESENCE_ONLINE = 0; // online
	public final int PRESENCE_OFFLINE = 1; // offline
	
	// private instance variables
	private int presence;
	private long lastOnline;
	private long timestampPresence;
	/**
	 * Stays 0 unless updatedServer was true or setLastFetchedToNow ran, in which case
	 * getMillisecSinceLastFetched returns the whole uptime.
	 */
	private long timestampLastFetched = 0; // when the presence was last fetched from the server
	private String message; // the message associated with the presence
	
	/**
	 * When updatedServer is true, the fetch time equals the presence time, so both ages start at
	 * zero.
	 */
	public Presence(int presence, long lastOnline, boolean updatedServer) {
		this.presence = presence;
		this.message = "";
		this.lastOnline = lastOnline;
		this.timestampPresence = SystemClock.elapsedRealtime();
		if (updatedServer)
			this.timestampLastFetched = SystemClock.elapsedRealtime();
	}
	
	public Presence(int presence, String message, long lastOnline, boolean updatedServer) {
		this.presence = presence;
		this.message = message;
		this.lastOnline = lastOnline;
		this.timestampPresence = SystemClock.elapsedRealtime();
		if (updatedServer)
			this.timestampLastFetched = SystemClock.elapsedRealtime();
	}
	
	/**
	 * lastOnline is 0 when no last-online time is given.
	 */
	public Presence(int presence, boolean updatedServer) {
		this.presence = presence;
		this.message = "";
		this.lastOnline = 0;
		this.timestampPresence = SystemClock.elapsedRealtime();
		if (updatedServer)
			this.timestampLastFetched = SystemClock.elapsedRealtime();
	}
	
	// getters
	public long getTimestamp() {return timestampPresence;} // milliseconds since boot of the device
	public long getLastFetched() {return timestampLastFetched;}
	public int getPresence() {return presence;}
	public long getLastOnline() {return lastOnline;}
	public long getMillisecSincePresenceUpdate() {return SystemClock.elapsedRealtime() - this.timestampPresence;}
	public long getMillisecSinceLastFetched() {return SystemClock.elapsedRealtime() - this.timestampLastFetched;}
	
	
	// setters
	public void setTimestampToNow() {this.timestampPresence = SystemClock.elapsedRealtime();}
	public void setPresence(int presence) {this.presence = presence;}
	public void setLastFetchedToNow() {this.timestampLastFetched = SystemClock.elapsedRealtime();}
	public void setLastOnline(long lastOnline) {this.lastOnline = lastOnline;}
}
