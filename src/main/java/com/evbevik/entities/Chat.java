/*
 * Chat is one conversation between an own number and a third party, or a group chat, and it is
 * kept in two forms. It is stored as a row of the chats table through getContentValues, fromCursor
 * and create, and it is exchanged as a JSON object with short keys through the JSON constructor
 * and toJSON. The JSON form carries only ids, numbers, counters, flags, type and last message, so
 * nick, mucTitle and attributes survive only the database path. The string numbers are never taken
 * from JSON but are recomputed from the long numbers with CoconutUtils.lnum_to_snum.
 */
package com.evbevik.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evbevik.utils.CoconutUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Chat extends AbstractEntity {
	private static final String TAG="Chat";
	/**
	 * Stays null until setId or a load assigns it; getMucJid and getJoinJid build group addresses
	 * from it.
	 */
	private Integer id = null;
	private long lnumOwn;
	private int lnumOwnId;
	private long lnumThird;
	private int lnumThirdId;
	private String snumOwn;
	private String snumThird;
	private long timeStamp;
	private String mucTitle="";
	private String nick= "";
	private int type=TYPE_CHAT;
	private String lastMessage="";
	private boolean isActive=true;
	private long totalMessages=0;
	private boolean notify=true;
	private int unreadMessages=0;
	/**
	 * Free-form key/value store, persisted as its JSON text in the attributes column;
	 * ATTRIBUTE_MUC_PASSWORD is one key kept here.
	 */
	private JSONObject attributes = new JSONObject();
	
	public static final String ID= "_id";
	public static final String LNUM_OWN= "lnum_own";
	public static final String LNUM_OWN_ID= "lnum_own_id";	
	public static final String LNUM_THIRD= "lnum_third";
	public static final String LNUM_THIRD_ID= "lnum_third_id";
	public static final String SNUM_OWN= "snum_own";
	public static final String SNUM_THIRD= "snum_third";
	public static final String MUC_TITLE="muc_title";
	public static final String NICK="nick";
	public static final String TIMESTAMP="timestamp";
	public static final String NOTIFY="notify";
	public static final int TYPE_CHAT = 4;
	public static final int TYPE_GROUPCHAT = 5;
	public static final int TYPE_HEADLINE= 14;
	public static final int TYPE_NUMBER = 6;
	public static final String TYPE="type";
	public static final String ISACTIVE="isactive";
	public static final String UNREAD_MESSAGES="unread_messages";
	public static final String LAST_MESSAGE= "text_last_message";
	public static final String TOTAL_MESSAGES= "total_messages";
	public static final String ATTRIBUTES="attributes";
	public static final String ATTRIBUTE_MUC_PASSWORD="muc_password";

	/** Content types of the system messages shown in a chat. */
	public static final class Type {
		public static final int SESSION_SECURED_110 = 110;
		public static final int REMOTE_IDENTITY_CHANGED_111 = 111;
	}

	/**
	 * Created lazily by getMucOptions and excluded from serialization by transient.
	 */
	private transient MucOptions mucOptions = null;

	public Chat() {
		
	}
	
	/**
	 * Any missing or mistyped key among the twelve read here aborts construction with a
	 * JSONException, so a partial Chat is never returned. Fields absent from this format keep
	 * their initializer defaults: nick and mucTitle stay "" and attributes starts empty.
	 */
	public Chat (JSONObject json) throws JSONException {
		try {
			id= json.getInt("id");	
			lnumOwn=json.getLong("lo");
			lnumOwnId=json.getInt("loi");	
			lnumThird=json.getLong("lt");
			lnumThirdId=json.getInt("lti");	
			timeStamp=json.getLong("ts");
			isActive=json.getBoolean("ac");
			notify=json.getBoolean("no");
			type=json.getInt("tp");
			unreadMessages=json.getInt("um");
			lastMessage=json.getString("lm");
			totalMessages= json.getInt("tm");
		} catch (JSONException e){
			throw e;
		}
		// The string forms are derived here rather than read, so they always match the long
		// numbers just parsed.
		snumOwn=CoconutUtils.lnum_to_snum(lnumOwn);
		snumThird=CoconutUtils.lnum_to_snum(lnumThird);
	}

	/**
	 * Builds a new one-to-one chat stamped with the current time, with its notify flag copied from
	 * the own number; id stays null until the row is stored and setId is called.
	 */
	public Chat (Number own, CocoContact third) {
		timeStamp = System.currentTimeMillis();
		notify=own.isNotify();
		    lnumOwn = own.getLNum();
		    lnumOwnId = own.getId();
			lnumThird = third.getLNum();
		    lnumThirdId = third.getId();
			snumOwn=CoconutUtils.lnum_to_snum(lnumOwn);
			snumThird=CoconutUtils.lnum_to_snum(lnumThird);
			type=TYPE_CHAT;
		}
    

	public void setId(int id) {
		this.id = id;
	}

	public void setNick(String nick) {
		this.nick = nick;
		
	}

	public void setMucTitle(String mucTitle) {
		this.mucTitle = mucTitle;
		
	}
	
	public void setTimeStamp(long time){
		this.timeStamp=time;
	}
	
	public void setType(int type){
		this.type=type;
	}
	
	public void setNotify(boolean notify){
		this.notify=notify;
	}

	public void setTotalMessages(int totalMessages) {
		this.totalMessages=totalMessages;
	}

	public void incrementTotalMessages() {
		this.totalMessages++;
	}

	public void decrementTotalMessages() {
		this.totalMessages--;
	}

	public void incrementUnreadMessages() {
		this.unreadMessages++;
	}

	public void setUnreadMessagesToZero() {
		this.unreadMessages=0;
	}


	public Integer getId() {
		return this.id;
	}

	public long getLNumOwn() {
		return this.lnumOwn;
	}


	public int getLNumOwnId() {
		return lnumOwnId;
	}

	public long getLNumThird() {
		return lnumThird;
	}

	public int getLNumThirdId() {
		return lnumThirdId;
	}	

	
	public String getSNumOwn() {
		return snumOwn;
	}

	public String getSNumThird() {
		return snumThird;
	}




	public String getMucTitle() {
		return this.mucTitle;
	}

	public String getNick() {
		return this.nick;
	}
	
	public long getTimeStamp(){
		return this.timeStamp;
	}

	public void setUnreadMessages(int unreadMessages) {
		this.unreadMessages=unreadMessages;
	}

	public int getUnreadMessages() {
		return this.unreadMessages;
	}
	
	public int getType() {
		return this.type;
	}
	
	public long getTotalMessages(){
		return this.totalMessages;
	}
	
	/**
	 * Only group chats have this address, and it is just the id as text, e.g. id 42 gives "42";
	 * every other type gives "".
	 */
	public String getMucJid() {
		if(getType()==TYPE_GROUPCHAT){
			return this.id.toString();
		}
		return "";
	}
	
	/**
	 * Joins room id, own long number and nick, e.g. id 42, lnumOwn 7001 and nick "ann" give
	 * "42/7001_ann"; non-group chats give "".
	 */
	public String getJoinJid() {
		if(getType()==TYPE_GROUPCHAT){
			return this.id + "/" + this.lnumOwn+"_"+this.nick;
		}
		return "";
	}

	/**
	 * Synchronized, so concurrent first calls create one shared MucOptions; setChat runs on every
	 * call to point it back at this chat.
	 */
	public synchronized MucOptions getMucOptions() {
		if (mucOptions == null) {
			mucOptions = new MucOptions();
		}
		mucOptions.setChat(this);
		return mucOptions;
	}
	
	/**
	 * Returns false instead of throwing when the JSON object rejects the key or value; an existing
	 * key is overwritten.
	 */
	public boolean setAttribute(String key, String value) {
		try {
			this.attributes.put(key, value);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
	
	/**
	 * A key that is absent makes getString throw, which is turned into null, so callers cannot
	 * tell absent from rejected.
	 */
	public String getAttribute(String key) {
		try {
			return this.attributes.getString(key);
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * Falls back to defaultValue both when the key is absent and when the text is not an int, e.g.
	 * "12" gives 12 and "abc" gives defaultValue.
	 */
	public int getIntAttribute(String key, int defaultValue) {
		String value = getAttribute(key);
		if (value == null) {
			return defaultValue;
		} else {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
	}


	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(ID,id);
		values.put(LNUM_OWN, lnumOwn);
		values.put(LNUM_OWN_ID, lnumOwnId);
		values.put(LNUM_THIRD, lnumThird);
		values.put(LNUM_THIRD_ID, lnumThirdId);
		values.put(SNUM_OWN, snumOwn);
		values.put(SNUM_THIRD, snumThird);
		values.put(MUC_TITLE, mucTitle);
		values.put(NICK, nick);
		values.put(TIMESTAMP, timeStamp);
		values.put(NOTIFY, (notify == true)?1:0);
		values.put(TYPE, type);
		values.put(ISACTIVE, (isActive==true) ? 1 : 0);
		values.put(UNREAD_MESSAGES, this.unreadMessages) ;
		values.put(LAST_MESSAGE,this.lastMessage);
		values.put(TOTAL_MESSAGES,this.totalMessages);
		values.put(ATTRIBUTES, this.attributes.toString());

		return values;
	}
	
	/**
	 * Reads each column by name, so column order in the table does not matter. Flags are true only
	 * for the stored value 1.
	 */
	public static Chat fromCursor(Cursor cursor){
		Chat chat = new Chat();
		chat.id = cursor.getInt(cursor.getColumnIndex(ID));
		chat.lnumOwn = cursor.getLong(cursor.getColumnIndex(LNUM_OWN));
		chat.lnumOwnId = cursor.getInt(cursor.getColumnIndex(LNUM_OWN_ID));
		chat.lnumThird = cursor.getLong(cursor.getColumnIndex(LNUM_THIRD));
		chat.lnumThirdId = cursor.getInt(cursor.getColumnIndex(LNUM_THIRD_ID));
		chat.snumOwn = cursor.getString(cursor.getColumnIndex(SNUM_OWN));
		chat.snumThird = cursor.getString(cursor.getColumnIndex(SNUM_THIRD));
		chat.nick = cursor.getString(cursor.getColumnIndex(NICK));
		chat.mucTitle = cursor.getString(cursor.getColumnIndex(MUC_TITLE));
		chat.timeStamp = cursor.getLong(cursor.getColumnIndex(TIMESTAMP));
		chat.isActive = cursor.getInt(cursor.getColumnIndex(ISACTIVE)) == 1;
		chat.notify = cursor.getInt(cursor.getColumnIndex(NOTIFY)) == 1;
		chat.type = cursor.getInt(cursor.getColumnIndex(TYPE));
		chat.unreadMessages = cursor.getInt(cursor.getColumnIndex(UNREAD_MESSAGES));
		chat.lastMessage = cursor.getString(cursor.getColumnIndex(LAST_MESSAGE));
		chat.totalMessages = cursor.getInt(cursor.getColumnIndex(TOTAL_MESSAGES));
		String jsonString = cursor.getString(cursor.getColumnIndex(ATTRIBUTES));

		// A null or unparsable attributes column leaves the chat with an empty attribute object
		// instead of failing the load.
		try {
			chat.attributes = new JSONObject(jsonString == null ? new String() : jsonString);
		} catch (JSONException e) {
			chat.attributes = new JSONObject();
		}

		return chat;
	}

	/**
	 * Writes the same twelve keys the JSON constructor reads, so a chat built from this object
	 * matches in those fields.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		try {
			json.put("id",this.id);
			json.put("lo",this.lnumOwn);
			json.put("loi",this.lnumOwnId);
			json.put("lt",this.lnumThird);
			json.put("lti",this.lnumThirdId);
			json.put("ts",this.timeStamp);	
			json.put("ac",this.isActive);
			json.put("no",this.notify);
			json.put("tp",this.type);
			json.put("um",this.unreadMessages);
			json.put("lm",this.lastMessage);
			json.put("tm",this.totalMessages);
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
		return json;
	}
	
	/**
	 * Column names come from the constants above, which keeps this schema in step with
	 * getContentValues and fromCursor; "if not exists" makes repeated calls harmless.
	 */
	public static void create(SQLiteDatabase db) {
		db.execSQL("create table if not exists chats ("
				+ ID + " integer primary key autoincrement, "
				+ LNUM_OWN + " integer, "
				+ LNUM_OWN_ID + " integer, "
				+ LNUM_THIRD + " integer,  "
				+ LNUM_THIRD_ID + " integer, "
				+ SNUM_OWN + " text, "
				+ SNUM_THIRD + " text, "
				+ MUC_TITLE + " text, "
				+ NICK + " text, "
				+ TIMESTAMP + " integer, "
				+ NOTIFY + " integer, "
				+ TYPE+" integer, "
				+ ISACTIVE + " integer, "
				+ UNREAD_MESSAGES + " integer, " 
				+ LAST_MESSAGE + " text, "
				+ TOTAL_MESSAGES + " integer, "
				+ ATTRIBUTES + " text"
				+");");
	}

}
