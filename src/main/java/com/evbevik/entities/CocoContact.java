/*
 * Models a contact that is kept in three forms: a row in the SQLite contacts table, a compact JSON
 * object with short keys, and the in-memory object the rest of the program uses. create builds the
 * table, getContentValues writes a row and fromCursor reads one back. The JSON constructor and
 * toJSON form a matching pair. snum has no setter: both public constructors derive it from lnum
 * through CoconutUtils.lnum_to_snum, and fromCursor copies the stored value. The blocked state has
 * no flag of its own and is read from whether blockHash is non-null.
 */
package com.evbevik.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evbevik.utils.CoconutUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CocoContact extends AbstractEntity {
    /**
     * Column names shared by create, getContentValues and fromCursor. create uses "create table if
     * not exists", so renaming a constant here does not change a table that already exists.
     */
    public static final String ID = "_id";
    public static final String ASSOCIATED_NUMBER_ID = "associated_number_id";
    public static final String LNUM = "lnum";
    public static final String SNUM = "snum";
    public static final String FIRSTNAME = "firstname";
    public static final String LASTNAME = "lastname";
    public static final String TIMESTAMP = "timestamp";
    public static final String ISACTIVE = "isactive";
    public static final String ISSILENT = "issilent";
    public static final String AVATAR_SYNCD = "avatar_syncd";
    public static final String HASAVATAR = "hasavatar";
    public static final String SUBSCRIBED = "subscribed";
    public static final String BLOCKHASH = "block_hash";
    
    /**
     * Boxed so that null can mean "no row id yet" and "no associated number"; getContentValues
     * writes these nulls as SQL NULL.
     */
    private Integer id;
    private Integer associatedNumberId;
    
    /**
     * lnum is the numeric form of the number; snum is derived from it and stored beside it in its
     * own column.
     */
    private long lnum;
    private String snum;
    
    private long timeStamp;
    
    private boolean isActive;
    private boolean isSilent;
    private boolean hasAvatar;
    private boolean avatarSyncd;
    private boolean subscribed;
    /**
     * Also serves as the block marker: isBlocked is true for any non-null value, including an
     * empty string.
     */
    private String blockHash;
    
    private String firstname;
    private String lastname;
    
    private static final String TAG = "CocoContact";
    
    
    /**
     * Only fromCursor uses this constructor, and it overwrites every field. The default that
     * matters is associatedNumberId, which stays null when its column is NULL.
     */
    private CocoContact() {
        id = null;
        associatedNumberId = null;
        firstname = "";
        lastname = "";
        isActive = true;
        isSilent = false;
        hasAvatar = false;
        avatarSyncd = false;
        subscribed = false;
        blockHash = null;
    }
    
    /**
     * Builds a contact that has not been stored yet. The id stays null and the timestamp is the
     * current wall-clock time in milliseconds.
     */
    public CocoContact(long lnum) {
        isActive = true;
        isSilent = false;
        hasAvatar = false;
        avatarSyncd = false;
        subscribed = false;
        firstname = "";
        lastname = "";
        blockHash = null;
        
        this.lnum = lnum;
        this.snum = CoconutUtils.lnum_to_snum(lnum);
        this.timeStamp = System.currentTimeMillis();
    }
    
    /**
     * "cn", "st", "si" and "ts" are required, so a missing one throws JSONException. "fn", "ln",
     * "sb", "bh" and "bi" are optional. hasAvatar and avatarSyncd are not in the JSON and
     * therefore stay false.
     */
    public CocoContact(JSONObject json) throws JSONException {
        isActive = true;
        isSilent = false;
        hasAvatar = false;
        avatarSyncd = false;
        subscribed = false;
        firstname = "";
        lastname = "";
        blockHash = null;
        
        try {
            // A contact not stored yet has no id, and toJSON then leaves the key out.
            if (json.isNull("id") == false) {
                this.id = json.getInt("id");
            }
            this.lnum = json.getLong("cn");
            this.snum = CoconutUtils.lnum_to_snum(lnum);
            // Only the value 1 counts as true, so {"st":2} gives an inactive contact. This matches
            // the 1/0 that toJSON writes.
            this.isActive = json.getInt("st") == 1;
            this.isSilent = json.getInt("si") == 1;
            this.firstname = json.optString("fn", "");
            this.lastname = json.optString("ln", "");
            this.subscribed = json.optBoolean("sb", false);
            this.timeStamp = json.getLong("ts");
            // When "bh" is absent, blockHash stays null and the contact is not blocked. toJSON
            // writes "bh" only when a hash is set, so a round trip keeps the blocked state.
            this.blockHash = json.optString("bh",  null);
            if (json.isNull("bi") == false) {
                this.associatedNumberId = json.getInt("bi");
            }
        } catch (JSONException e) {
            throw e;
        }
    }

    /**
     * When both names are empty, the number is shown instead: snum is recomputed from lnum and
     * passed to Number.hyphenStyle. Otherwise the names are joined with a space and trimmed, so
     * "Ann" and "" give "Ann".
     */
    public String getReadableName() {
        if (getFirstname().isEmpty() && getLastname().isEmpty()) {
            return Number.hyphenStyle(CoconutUtils.lnum_to_snum(lnum));
        } else {
            String full = getFirstname() + " " + getLastname();
            return full.trim();
        }
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public void setAssociatedNumberId(Integer associatedNumberId) {
        this.associatedNumberId = associatedNumberId;
    }
    
    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }
    
    public void setLastname(String lastname) {
        this.lastname = lastname;
    }
    
    public void setTimeStamp(long time) {
        this.timeStamp = time;
    }
    
    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }
    
    public void setIsSilent(boolean isSilent) {
        this.isSilent = isSilent;
    }
    
    public void setHasAvatar(boolean hasAvatar) {
        this.hasAvatar = hasAvatar;
    }
    
    public void setAvatarSyncd(boolean avatarSyncd) {
        this.avatarSyncd = avatarSyncd;
    }
    
    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }
    
    public void setBlockHash(String hash) {
        this.blockHash = hash;
    }
    
    public Integer getId() {
        return this.id;
    }
    
    public Integer getAssociatedNumberId() {
        return this.associatedNumberId;
    }
    
    public long getLNum() {
        return this.lnum;
    }
    
    public String getFirstname() {
        return this.firstname;
    }
    
    public String getLastname() {
        return this.lastname;
    }
    
    public long getTimeStamp() {
        return this.timeStamp;
    }
    
    public boolean isActive() {
        return this.isActive;
    }
    
    public boolean isSilent() {
        return this.isSilent;
    }

    /**
     * Any non-null hash counts as blocked; setBlockHash(null) is the way to unblock.
     */
    public boolean isBlocked() {
        return (this.blockHash != null);
    }
    
    public boolean hasAvatar() {
        return this.hasAvatar;
    }
    
    public boolean isAvatarSyncd() {
        return this.avatarSyncd;
    }
    
    public boolean isSubscribed() {
        return this.subscribed;
    }
    
    public String getBlockHash() {
        return this.blockHash;
    }
    
    /**
     * Unlike getReadableName, this trims each part before joining and has no number fallback. For
     * example, " Ann " and "Lee " give "Ann Lee", while two empty names give "".
     */
    public String getFullName() {
        return (this.firstname.trim() + " " + this.lastname.trim()).trim();
    }
    
    /**
     * Booleans are stored as 1/0 and fromCursor reads them back by comparing with 1. A null id is
     * stored as NULL, and on insert SQLite then assigns the next autoincrement key.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(ID, this.id);
        values.put(LNUM, this.lnum);
        values.put(SNUM, this.snum);
        values.put(ASSOCIATED_NUMBER_ID, this.associatedNumberId);
        values.put(FIRSTNAME, this.firstname);
        values.put(LASTNAME, this.lastname);
        values.put(TIMESTAMP, this.timeStamp);
        values.put(ISACTIVE, this.isActive ? 1 : 0);
        values.put(ISSILENT, this.isSilent ? 1 : 0);
        values.put(HASAVATAR, this.hasAvatar ? 1 : 0);
        values.put(AVATAR_SYNCD, this.avatarSyncd ? 1 : 0);
        values.put(SUBSCRIBED, this.subscribed ? 1 : 0);
        values.put(BLOCKHASH, this.blockHash);
        return values;
    }
    
    /**
     * Reads the row at the cursor's current position, so the caller must already have moved onto a
     * row. Columns are found by name, so the query must return every column listed here.
     */
    public static CocoContact fromCursor(Cursor cursor) {
        CocoContact contact = new CocoContact();
        contact.id = cursor.getInt(cursor.getColumnIndex(ID));
        // The explicit NULL check keeps associatedNumberId null instead of letting getInt turn
        // NULL into a number.
        if (cursor.isNull(cursor.getColumnIndex(ASSOCIATED_NUMBER_ID)) == false) {
            contact.associatedNumberId = cursor.getInt(cursor.getColumnIndex(ASSOCIATED_NUMBER_ID));
        }
        contact.lnum = cursor.getLong(cursor.getColumnIndex(LNUM));
        contact.snum = cursor.getString(cursor.getColumnIndex(SNUM));
        contact.timeStamp = cursor.getLong(cursor.getColumnIndex(TIMESTAMP));
        contact.isActive = cursor.getInt(cursor.getColumnIndex(ISACTIVE)) == 1;
        contact.isSilent = cursor.getInt(cursor.getColumnIndex(ISSILENT)) == 1;
        contact.hasAvatar = cursor.getInt(cursor.getColumnIndex(HASAVATAR)) == 1;
        contact.avatarSyncd = cursor.getInt(cursor.getColumnIndex(AVATAR_SYNCD)) == 1;
        contact.firstname = cursor.getString(cursor.getColumnIndex(FIRSTNAME));
        contact.lastname = cursor.getString(cursor.getColumnIndex(LASTNAME));
        contact.subscribed = cursor.getInt(cursor.getColumnIndex(SUBSCRIBED)) == 1;
        contact.blockHash = cursor.getString(cursor.getColumnIndex(BLOCKHASH));
        return contact;
    }
    
    /**
     * Mirrors the JSON constructor. "sb" is written as a boolean to match optBoolean, while "st"
     * and "si" are written as 1/0 to match getInt(...) == 1. Empty names, a null
     * associatedNumberId and a null blockHash are left out. snum, hasAvatar and avatarSyncd are
     * never written.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        try {
            json.put("id", this.id);
            json.put("cn", this.lnum);
            json.put("st", this.isActive ? 1 : 0);
            json.put("si", this.isSilent ? 1 : 0);
            json.put("sb", subscribed);
            if (!"".equals(this.firstname)) {
                json.put("fn", this.firstname);
            }
            if (!"".equals(this.lastname)) {
                json.put("ln", this.lastname);
            }
            if (this.associatedNumberId != null) {
                json.put("bi", this.associatedNumberId);
            }
            if (this.blockHash != null) {
                json.put("bh", this.blockHash);
            }
            json.put("ts", this.timeStamp);
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
        return json;
    }
    
    /**
     * Calling this again when "contacts" already exists does nothing, so column changes made here
     * do not reach an existing table.
     */
    public static void create(SQLiteDatabase db) {
         db.execSQL(
             "create table if not exists " + "contacts" + " (" +
                     ID + " integer primary key autoincrement, " +
                     ASSOCIATED_NUMBER_ID + " integer, " +
                     LNUM + " integer, " +
                     SNUM + " text, " +
                     FIRSTNAME + " text, " +
                     LASTNAME + " text, " +
                     TIMESTAMP + " integer, " +
                     ISACTIVE + " integer, " +
                     ISSILENT + " integer, " +
                     AVATAR_SYNCD + " integer, " +
                     HASAVATAR + " integer, " +
                     SUBSCRIBED + " integer, " +
                     BLOCKHASH + " text" +
                     ");"
         );

    }
    
    
}
