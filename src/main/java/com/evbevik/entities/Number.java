/*
 * Number holds the settings of one number, keyed by its long form lnum, and converts them between
 * three forms. The first form is a SQLite row: create builds the numbers table, getContentValues
 * writes a row, and fromCursor reads one back. The second is a compact JSON object with short
 * keys, read by the JSONObject constructor and written by toJSON. The third is a chat-list row
 * from getContentValuesForChatTable. The two public constructors derive snum from lnum through
 * CoconutUtils.lnum_to_snum, while fromCursor takes snum as stored. Every constructor applies the
 * same defaults before filling in anything else.
 */
package com.evbevik.entities;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evbevik.utils.CoconutUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Number extends AbstractEntity {
	/**
	 * These strings serve both as column names in create and as the keys used by getContentValues
	 * and fromCursor, so renaming one changes the table schema.
	 */
	public static final String TIMESTAMP = "timestamp";
	public static final String LNUM = "lnum";
	public static final String SNUM = "snum";
	public static final String NICK = "nick";
	public static final String ID = "_id";
	public static final String ISACTIVE = "isactive";
	public static final String CONFIRM_MESSAGES = "confirm_messages";
	public static final String NOTIFY = "notify";
	public static final String BROADCAST_PRESENCE = "broadcast_presence";
	public static final String CODEWORD_TO_UNHIDE = "codeword";
	public static final String PRIVACY = "privacy";
	public static final String DEACTIVATION_SYNC = "deactivation_sync";
	public static final String TOTAL_MESSAGES = "total_messages";
	public static final String ACCEPT_MEDIA = "accept_media";
	public static final String HASAVATAR = "hasAvatar";
	public static final String AVATAR_SYNCD = "avatar_syncd"; // is Avatar syncd to the server and other subscribers?
	public static final String SUBSCRIBERS = "subscribers";
	public static final String CATEGORY = "category";
	public static final String MODEHIDE = "modehide";
	public static final String SOURCE_TYPE = "source_type"; // how the coco number was created (random, custom, ...)

	// Modes of hiding a coco number from sight
	public static final int MODE_NOT_HIDABLE = 0; // no hiding whatsoever (default)
	public static final int MODE_HIDABLE_NOPASSWORD = 1; // hidden behind a gesture (password-less)
	public static final int MODE_HIDABLE_PASSWORD_UNHIDDEN = 2; // enabling hiding for this number, but currently not hiding
	public static final int MODE_HIDABLE_PASSWORD_HIDDEN = 3; // enabling hiding for this number, and currently hiding


	/**
	 * Privacy levels are stored as a plain int in the privacy column; every constructor starts at
	 * contacts-only.
	 */
	public static final int PRIVACY_TYPE_PUBLIC = 0;
	public static final int PRIVACY_TYPE_CONTACTS_ONLY = 1;
	public static final int PRIVACY_TYPE_FRIENDS_ONLY = 2;

	/**
	 * parseSourceType maps server strings onto these values, and the JSON key "tp" carries them as
	 * ints.
	 */
	public static final int SOURCE_TYPE_RANDOM = 0;
	public static final int SOURCE_TYPE_CUSTOM = 1;
	public static final int SOURCE_TYPE_ACTIVATION_CODE = 2;

	// instance variables
	private Integer id;
	/**
	 * lnum is the numeric identity sent as "cn" in JSON; snum is its string form, derived from it.
	 */
	private long lnum;
	private String snum;
	private String nick;

	private boolean isActive;
	private int modeHide;
	private boolean confirmMessages;
	private boolean notify;
	private boolean broadcastPresence;
	private int privacy;
	/**
	 * No constructor sets this flag, so it is false until setDeactivationSync is called; it is
	 * stored in the database but never put into JSON.
	 */
	private boolean deactivation_sync;

	private String codeword;
	private boolean acceptMedia;

	private long timeStamp; // timestamp of number creation
	private long totalMessages;

	private boolean hasAvatar;
	private boolean avatarSyncd; 
	private long subscribers;

	private String category;

	/**
	 * Only the JSON constructor and fromCursor assign sourceType, so a number built from a long
	 * starts at 0, which equals SOURCE_TYPE_RANDOM.
	 */
	private int sourceType;

	/**
	 * Used by fromCursor, which overwrites every field; lnum, snum and timeStamp stay at zero or
	 * null until then.
	 */
	private Number() {
		id = null;
		nick = "";
		isActive = true;
		modeHide = MODE_NOT_HIDABLE;
		confirmMessages = true;
		notify = true;
		broadcastPresence = true;
		privacy =PRIVACY_TYPE_CONTACTS_ONLY;
		codeword = "";
		acceptMedia = true;
		totalMessages = 0;
		hasAvatar = false;
		avatarSyncd = true;
		subscribers = 0;
		category = "";
	}

	/**
	 * Creates a fresh number whose creation timestamp is the current wall-clock time in
	 * milliseconds.
	 */
	public Number(long newLnum) {
		id = null;
		lnum = newLnum;
		snum = CoconutUtils.lnum_to_snum(newLnum);
		nick = "";
		isActive = true;
		modeHide = MODE_NOT_HIDABLE;
		confirmMessages = true;
		notify = true;
		broadcastPresence = true;
		privacy = PRIVACY_TYPE_CONTACTS_ONLY;
		codeword = "";
		acceptMedia = true;
		totalMessages = 0;
		timeStamp = System.currentTimeMillis();
		hasAvatar = false;
		avatarSyncd = true;
		subscribers = 0;
		category = "";
	}

	/**
	 * Defaults are set first so that fields the JSON never carries (nick, codeword, privacy,
	 * modeHide, acceptMedia) keep them. The keys id, cn, st, dp, pr, nf, tp and ts are required,
	 * and a missing one makes its getter throw JSONException, which propagates unchanged.
	 */
	public Number(JSONObject json) throws JSONException {
		id = null;
		nick = "";
		isActive = true;
		modeHide = MODE_NOT_HIDABLE;
		confirmMessages = true;
		notify = true;
		broadcastPresence = true;
		privacy = PRIVACY_TYPE_CONTACTS_ONLY;
		codeword = "";
		acceptMedia = true;
		totalMessages = 0;
		hasAvatar = false;
		avatarSyncd = true;
		subscribers = 0;
		category = "";

		try {
			id = json.getInt("id");
			lnum = json.getLong("cn");
			snum = CoconutUtils.lnum_to_snum(lnum);
			// Only the value 1 means active; any other integer gives an inactive number.
			isActive = (json.getInt("st") == 1);
			subscribers = json.getInt("dp");
			broadcastPresence = json.getBoolean("pr");

			notify = json.getBoolean("nf");
			sourceType = json.getInt("tp");
			timeStamp = json.getLong("ts");

			// isNull is true both for a missing "lb" key and for an explicit JSON null, so either
			// leaves category as "".
			if (! json.isNull("lb")) {
				category = json.getString("lb");
			}

		} catch (JSONException e) {
			throw (e);
		}
	}

	// static methods
	public static String hyphenStyle(String input) {
		// Example: "123456789" becomes "123-456-789"; null gives "", and any length other than
		// nine is returned unchanged.
		if (input == null)
			return "";

		if (input.length() == 9)
			return input.substring(0,3) + "-" + input.substring(3,6) + "-" + input.substring(6,9);
		else
			return input;
	}

	public boolean isHidden(SharedPreferences sp) {
		// Mode 3 is always hidden. Mode 1 depends on the shared preference "hide", which defaults
		// to false. Modes 0 and 2 are never hidden.
		if (modeHide == MODE_HIDABLE_PASSWORD_HIDDEN)
			return true;
		else if (modeHide == MODE_HIDABLE_NOPASSWORD) {
			return sp.getBoolean("hide", false);
		}
		else return false;
	}

	public static int parseSourceType(String sourceType) {
		// Unrecognised strings fall back to SOURCE_TYPE_RANDOM; sourceType must be non-null
		// because equals is called on it.
		int type = SOURCE_TYPE_RANDOM;
		if (sourceType.equals("random"))
			type = SOURCE_TYPE_RANDOM;
		else if (sourceType.equals("custom"))
			type = SOURCE_TYPE_CUSTOM;
		else if (sourceType.equals("activation-code"))
			type = SOURCE_TYPE_ACTIVATION_CODE;

		return type;
	}
	// auxiliary functions
	public String labelOrNumber() {
		// Requires a non-null category. A non-empty label wins; otherwise the hyphenated snum is
		// shown, for example "123-456-789".
		if (! getCategory().equals(""))
			return category;
		else
			return Number.hyphenStyle(snum);
	}

	// setters
	public void setId(int numberId) {
		this.id = numberId;
	}

	public void setNick(String nickname) {
		this.nick = nickname;
	}

	public void setIsActive(boolean isActive) {
		this.isActive = isActive;
	}

	public void setModeHide(int modeHide) {
		this.modeHide = modeHide;
	}

	public void setConfirmMessages(boolean confirmMessages) {
		this.confirmMessages = confirmMessages;
	}

	public void setCodewordToUnhide(String codeword) {
		this.codeword = codeword;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public void setBroadcastPresence(boolean broadcastPresence) {
		this.broadcastPresence = broadcastPresence;
	}

	public void setPrivacy(int privacy) {
		this.privacy = privacy;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setDeactivationSync(boolean deactivationSync) {
		this.deactivation_sync = deactivationSync;
	}

	public void setAcceptMedia(boolean acceptMedia) {
		this.acceptMedia = acceptMedia;
	}

	public void setTotalMessages(long totalMessages) {
		this.totalMessages = totalMessages;
	}

	public void incrementTotalMessages() {
		// Counts one more message in memory only; the stored row changes only when
		// getContentValues is written back.
		this.totalMessages ++;
	}

	public void setHasAvatar(boolean hasAvatar) {
		this.hasAvatar = hasAvatar;
	}

	public void setAvatarSyncd(boolean avatarSyncd) {
		this.avatarSyncd = avatarSyncd;
	}

	public void setSubscribers(long subscribers) {
		this.subscribers = subscribers;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setSourceType(int type) {
		this.sourceType = type;
	}

	// getters
	public Integer getId() {return id;}
	public long getLNum() {return lnum;}
	public String getSNum() {return snum;}
	public String getNick() {return nick;}

	public boolean isActive() {return isActive;}
	public int getModeHide() {return modeHide;}
	public boolean isNotify() {return notify;}
	public boolean isBroadcastPresence() {return broadcastPresence;}
	public int getPrivacy() {return privacy;}
	public long getTimeStamp() {return timeStamp;}
	public boolean confirmMessages() {return confirmMessages;}
	public String getCodewordToUnhide() {return codeword;}
	public boolean getDeactivationSync() {return this.deactivation_sync;}
	public boolean acceptMedia() {return this.acceptMedia;}
	public long getTotalMessages() {return this.totalMessages;}
	public boolean hasAvatar() {return hasAvatar;}
	public boolean isAvatarSyncd() {return avatarSyncd;}
	public long getSubscribers() {return subscribers;}
	public String getCategory() {return category;}
	public int getSourceType() {return sourceType;}

	// fromDb & toDb
	@Override
	public ContentValues getContentValues() {
		// Booleans are stored as 1 or 0, matching fromCursor, which treats only 1 as true. A null
		// id puts a null _id, and SQLite then assigns the next key for the integer primary key.
		ContentValues values = new ContentValues();
		values.put(ID, this.id);
		values.put(LNUM, this.lnum);
		values.put(SNUM, this.snum);
		values.put(NICK, this.nick);
		values.put(ISACTIVE, this.isActive ? 1 : 0);

		values.put(TIMESTAMP, this.timeStamp);
		values.put(CONFIRM_MESSAGES, this.confirmMessages ? 1 : 0);
		values.put(NOTIFY, this.notify ? 1 : 0);
		values.put(BROADCAST_PRESENCE, this.broadcastPresence ? 1 : 0);
		values.put(PRIVACY, this.privacy);
		values.put(DEACTIVATION_SYNC, this.deactivation_sync ? 1 : 0);
		values.put(TOTAL_MESSAGES, this.totalMessages);
		values.put(ACCEPT_MEDIA, this.acceptMedia ? 1 : 0);
		values.put(CODEWORD_TO_UNHIDE, this.codeword);
		values.put(HASAVATAR, this.hasAvatar ? 1 : 0);
		values.put(AVATAR_SYNCD, this.avatarSyncd ? 1 : 0);
		values.put(SUBSCRIBERS, this.subscribers);
		values.put(CATEGORY, this.category);
		values.put(MODEHIDE, this.modeHide);
		values.put(SOURCE_TYPE, this.sourceType);

		return values;
	}

	public ContentValues getContentValuesForChatTable() {
		// returns a set of values for filling up a chat with the label of this evbevik to the right
		ContentValues values = new ContentValues();
		// The keys here are columns of the chat table, not of the numbers table, and id may still
		// be null for a number not yet saved.
		values.put("lnum_own", this.lnum);
		values.put("lnum_own_id", this.id);
		values.put("lnum_third", -1); // this is our own label
		values.put("snum_own", this.snum);
		values.put("snum_third", "");
		values.put("muc_title", "");
		values.put("nick", this.nick);
		values.put("timestamp", 9999999999999L); // fixed high value instead of a real timestamp
		values.put("type", Chat.TYPE_NUMBER);
		values.put("isactive", this.isActive ? 1 : 0);
		values.put("unread_messages", 0);
		values.put("text_last_message", ""); // there is no last message here

		return values;
	}

	public static Number fromCursor(Cursor cursor) {
		// The cursor must be positioned on a row whose projection includes every column read
		// below, since each is looked up by name.
		Number number = new Number();

		number.id = cursor.getInt(cursor.getColumnIndex(ID));
		number.lnum = cursor.getLong(cursor.getColumnIndex(LNUM));
		number.snum = cursor.getString(cursor.getColumnIndex(SNUM));
		number.nick = cursor.getString(cursor.getColumnIndex(NICK));

		number.isActive = cursor.getInt(cursor.getColumnIndex(ISACTIVE)) == 1 ? true : false;
		number.timeStamp = cursor.getLong(cursor.getColumnIndex(TIMESTAMP));
		number.confirmMessages = cursor.getInt(cursor.getColumnIndex(CONFIRM_MESSAGES)) == 1 ? true : false;
		number.notify = cursor.getInt(cursor.getColumnIndex(NOTIFY)) == 1 ? true : false;
		number.broadcastPresence = cursor.getInt(cursor.getColumnIndex(BROADCAST_PRESENCE)) == 1 ? true : false;
		number.codeword = cursor.getString(cursor.getColumnIndex(CODEWORD_TO_UNHIDE));
		number.deactivation_sync = cursor.getInt(cursor.getColumnIndex(DEACTIVATION_SYNC)) == 1 ? true : false;
		// Read with getInt and widened to long, like subscribers below.
		number.totalMessages = cursor.getInt(cursor.getColumnIndex(TOTAL_MESSAGES));
		number.acceptMedia = cursor.getInt(cursor.getColumnIndex(ACCEPT_MEDIA)) == 1 ? true : false;
		number.privacy = cursor.getInt(cursor.getColumnIndex(PRIVACY));
		// The literal "hasavatar" matches the column name used in create.
		number.hasAvatar = cursor.getInt(cursor.getColumnIndex("hasavatar")) == 1? true : false;
		number.avatarSyncd = cursor.getInt(cursor.getColumnIndex(AVATAR_SYNCD)) == 1 ? true : false;
		number.subscribers = cursor.getInt(cursor.getColumnIndex(SUBSCRIBERS));
		number.category = cursor.getString(cursor.getColumnIndex(CATEGORY));
		number.modeHide = cursor.getInt(cursor.getColumnIndex(MODEHIDE));
		number.sourceType = cursor.getInt(cursor.getColumnIndex(SOURCE_TYPE));

		return number;
	}

	public JSONObject toJSON() throws JSONException {
		// Mirrors the JSON constructor's keys, except that "ic" is always false. Nick, privacy,
		// codeword and the other local settings are not sent.
		JSONObject json = new JSONObject();
		try {
			// A null id stores no "id" entry, so the JSON constructor cannot read back the JSON of
			// an unsaved number.
			json.put("id", this.id);
			json.put("cn", this.lnum);

			json.put("st", this.isActive ? 1 : 0);
			json.put("dp", this.subscribers);
			json.put("pr", this.broadcastPresence);
			json.put("nf", this.notify);
			json.put("ic", false);
			json.put("tp", this.sourceType);

			// creation timestamp
			json.put("ts", this.timeStamp);

			// The label is sent only when non-empty, matching the constructor, which keeps "" when
			// "lb" is absent.
			if (!"".equals(category))
				json.put("lb", this.category);

		} catch (JSONException e) {
			e.printStackTrace();
			throw (e);
		}
		return json;
	}

	public static void create(SQLiteDatabase db) {
		// "if not exists" lets this run on every database open without failing; column order is
		// free because fromCursor looks columns up by name.
		StringBuilder stmt = new StringBuilder();

		stmt.append("create table if not exists numbers "
				+ "(_id integer primary key autoincrement, ");
		stmt.append(LNUM + " integer, ");
		stmt.append(SNUM + " text, ");
		stmt.append(SOURCE_TYPE + " integer, "); // how the coco number was created (random, custom, ...)

		stmt.append(CATEGORY + " text, ");
		stmt.append(NICK + " text, ");
		stmt.append(ISACTIVE + " integer, "); // is this number (currently) active?
		stmt.append(MODEHIDE + " integer, "); // hidden by a code or gesture?
		stmt.append(TIMESTAMP + " integer, ");
		stmt.append(CODEWORD_TO_UNHIDE + " text, ");
		stmt.append(CONFIRM_MESSAGES + " integer, ");
		stmt.append(NOTIFY + " integer, ");
		stmt.append(BROADCAST_PRESENCE + " integer, ");
		stmt.append(PRIVACY + " integer, ");
		stmt.append(DEACTIVATION_SYNC + " integer, ");
		stmt.append(TOTAL_MESSAGES + " integer, ");
		stmt.append(ACCEPT_MEDIA + " integer, ");
		stmt.append("hasavatar integer, ");
		stmt.append(AVATAR_SYNCD + " integer, ");
		stmt.append(SUBSCRIBERS + " integer);");

		db.execSQL(stmt.toString());
	}

	private final static String TAG = "Number";

}
