package com.evbevik.entities;

import java.util.Hashtable;

// the class that stores the presences of all coconumbers and their last fetched dates keyed by their LNums
public class PresenceList {
	/**
	 * 60 * 1000 * 5 = 300000 ms.
	 */
	public static final long DEFAULT_SUBSCRIPTION_TIME = 60 * 1000 * 5; // a presence update is considered valid for 5 minutes
	
	/**
	 * Static, so every PresenceList instance shares one table, and clear() on any instance empties
	 * it for all.
	 */
	private static Hashtable<Long, Presence> presence_list = new Hashtable<Long, Presence>();
	
	public void clear() {
		presence_list.clear();
	}
	
	/**
	 * An existing entry is updated in place and keeps its previous lastOnline and message.
	 */
	public void setPresence(long lnum, int presence, boolean updatedServer) {
		Presence presence_entry = presence_list.get(lnum);
		if (presence_entry == null) {
			presence_entry = new Presence(presence, updatedServer);
			presence_list.put(lnum, presence_entry);
		} else {
			presence_entry.setTimestampToNow();
			presence_entry.setPresence(presence);
			if (updatedServer)
				presence_entry.setLastFetchedToNow();
		}
	}
	
	public void setPresence(long lnum, int presence, long lastOnline, boolean updatedServer) {
		Presence presence_entry = presence_list.get(lnum);
		if (presence_entry == null) {
			presence_entry = new Presence(presence, lastOnline, updatedServer);
			presence_list.put(lnum, presence_entry);
		} else {
			presence_entry.setTimestampToNow();
			presence_entry.setPresence(presence);
			presence_entry.setLastOnline(lastOnline);
			if (updatedServer)
				presence_entry.setLastFetchedToNow();
		}
	}
	
	
	public boolean isPresenceUptodate(long lnum) {
		// checks if the presence of a evbevik is uptodate compared to the DEFAULT_SUBSCRIPTION_TIME (in milliseconds)
		Presence presence_entry = presence_list.get(lnum);
		if (presence_entry == null) return false;
		
		// Both the local update and the last server fetch must be under five minutes old; local
		// updates alone never make an entry current.
		boolean updatedPresence = presence_entry.getMillisecSincePresenceUpdate() < DEFAULT_SUBSCRIPTION_TIME;
		boolean updatedServer = presence_entry.getMillisecSinceLastFetched() < DEFAULT_SUBSCRIPTION_TIME;
		
		return updatedPresence && updatedServer;		
	}
	
	// getters
	public int getPresence(long lnum) {
		return presence_list.get(lnum).getPresence();
	}
	
	public long getLastOnline(long lnum) {
		return presence_list.get(lnum).getLastOnline();
	}
	
	public long getLastFetched(long lnum) {
		return presence_list.get(lnum).getLastFetched();
	}
	
}
