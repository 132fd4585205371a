package com.evbevik.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evbevik.xmpp.stanzas.IqPacket;

/**
 * A persisted record of an outgoing IQ packet, keyed by the packet id, so it can be tracked until
 * it is delivered.
 */
public class PacketToDeliver {
		// table columns
		public static final String UUID = "uuid"; // unique identifier of the IQ packet
		public static final String TYPE = "type"; // the type of the IQ packet meaning the action to perform
		public static final String ARG = "arg"; // first argument of the command, e.g. the number to subscribe to
		
		public static final String STATUS = "status";
		
		public static final String TIMESTAMP = "timestamp";
		
		// The action types of an IQ Packet
		public static final int TYPE_IQ_UNINTERESTING = -1;
		public static final int TYPE_IQ_DEACTIVATE = 0;
		public static final int TYPE_IQ_SUBSCRIBE = 1;
		public static final int TYPE_IQ_UNSUBSCRIBE = 2;
		public static final int TYPE_IQ_ACTIVATION_PROBE = 3;
		
		private String uuid;
		private int type;
		private String arg;
		private int status;
		private long timeStamp;

		public PacketToDeliver() {
	
		}
		
		public PacketToDeliver(IqPacket packet) {
			this.uuid = packet.getId();
			// getArg calls getType again, so the packet is classified twice with the same result.
			this.type = getType(packet);
			this.arg = getArg(packet);
			this.timeStamp = System.currentTimeMillis();
		}
		
		public String getUuid() {
			return this.uuid;
		}
		
		public int getStatus() {
			return this.status;
		}
		
		public int getType() {
			return this.type;
		}
		
		public String getArg() {
			return this.arg;
		}
		
		public long getTimeStamp() {
			return this.timeStamp;
		}
		
		// setStatus
		public void setStatus(int status) {
			this.status = status;
		}
		
		// getType/getArg static methods (meant to be used when creating the object from an IQ packet)
		private static int getType(IqPacket packet) {
			int type = TYPE_IQ_UNINTERESTING;
			String iqType = packet.getAttribute("type");
			if (iqType != null) {
				if (iqType.equals("set")) {
					String xmlns = packet.findChild("query").getAttribute("xmlns");
					if (xmlns != null) {
						if (xmlns.equals("coconut:iq:unregister_evbevik"))
							type = TYPE_IQ_DEACTIVATE;
						else if (xmlns.equals("coconut:iq:cocoroster")) {
							// Only the subtypes "subscribe" and "unsubscribe" count; any other
							// subtype leaves the packet uninteresting.
							String subtype = packet.query().findChild("type").getContent();
							if (subtype !=null && subtype.equals("subscribe"))
								type = TYPE_IQ_SUBSCRIBE;
							else if (subtype != null && subtype.equals("unsubscribe"))
								type = TYPE_IQ_UNSUBSCRIBE;
						}
					}
				}
				else if (iqType.equals("get")) {
					String xmlns = packet.findChild("query").getAttribute("xmlns");
					if (xmlns != null) {
						if (xmlns.equals("coconut:iq:activation-probe"))
							type = TYPE_IQ_ACTIVATION_PROBE;
					}
				}
			}
			
			return type;
		}
		
		/**
		 * Uninteresting packets get an empty argument; every recognised type reads the text of the
		 * query's "evbevik" child.
		 */
		private static String getArg(IqPacket packet) {
			String arg = "";
			
			int type = getType(packet);
			
			if (type == TYPE_IQ_DEACTIVATE)
				arg = getEvbevikToDeactivate(packet);
			else if (type == TYPE_IQ_SUBSCRIBE)
				arg = getEvbevikToSubscribeTo(packet);
			else if (type == TYPE_IQ_UNSUBSCRIBE)
				arg = getEvbevikToUnsubscribeTo(packet);
			else if (type == TYPE_IQ_ACTIVATION_PROBE)
				arg = getEvbevikForActivationProbe(packet);
			
			return arg;

		}
		
		// getEvbevikToDeactivate, ..ToSubscribeTo etc. static methods (meant to be used when creating the object from an IQ packet)
		private static String getEvbevikToDeactivate(IqPacket packet) {		
			return packet.query().findChild("evbevik").getContent();		
		}
		
		private static String getEvbevikToSubscribeTo(IqPacket packet) {
			return packet.query().findChild("evbevik").getContent();
		}
		
		private static String getEvbevikToUnsubscribeTo(IqPacket packet) {
			return packet.query().findChild("evbevik").getContent();
		}
		
		private static String getEvbevikForActivationProbe(IqPacket packet) {
			return packet.query().findChild("evbevik").getContent();
		}
		
		// fromDb & toDb methods
		public static PacketToDeliver fromCursor(Cursor cursor) {
			PacketToDeliver p = new PacketToDeliver();
			
			p.uuid = cursor.getString(cursor.getColumnIndex(UUID));
			p.type = cursor.getInt(cursor.getColumnIndex(TYPE));
			p.arg = cursor.getString(cursor.getColumnIndex(ARG));
			p.status = cursor.getInt(cursor.getColumnIndex(STATUS));
			p.timeStamp = cursor.getLong(cursor.getColumnIndex(TIMESTAMP));
			
			return p;
		}
		
		public ContentValues getContentValues() {
			ContentValues values = new ContentValues();
			values.put(UUID, this.uuid);
			values.put(TYPE, this.type);
			values.put(ARG, this.arg);
			values.put(STATUS, this.status);
			values.put(TIMESTAMP, this.timeStamp);
			
			return values;
		}
		
		// SQL for the creation of that DB table
		public static void create(SQLiteDatabase db) {
			StringBuilder stmt = new StringBuilder();
			
			stmt.append("create table if not exists packets_to_deliver "
					+ "(_id integer primary key autoincrement, ");
			stmt.append(UUID + " text, ");
			stmt.append(TYPE + " integer, ");
			stmt.append(ARG + " text, ");
			stmt.append(STATUS + " integer, ");
			stmt.append(TIMESTAMP + " integer);");
			
			db.execSQL(stmt.toString());
		}
}
