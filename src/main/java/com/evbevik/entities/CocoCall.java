/*
 * CocoCall is one call-log entry: who called whom, in which direction and outcome, with audio or
 * video, how long it lasted and when. The entry is keyed by a random UUID held in the uuid field
 * from AbstractEntity. Direction and media are the Type and Media enums, and they are stored as
 * small integer codes. The same record moves through a calls table row, with getContentValues,
 * fromCursor and create, and through a compact JSON object, with the JSON constructor and toJSON.
 * Both paths turn codes back into enums with parse.
 */
package com.evbevik.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CocoCall extends AbstractEntity implements Serializable {

    private static final long serialVersionUID = 2996471123922776147L;
    private long timestamp;
    private long lnumOwn;
    private long lnumThird;
    private int lnumOwnId;
    private int lnumThirdId;
    private Type type;
    private Media media;
    private long length;

    public static final String LNUM_OWN = "lnum_own";
    public static final String LNUM_OWN_ID = "lnum_own_id";
    public static final String LNUM_THIRD = "lnum_third";
    public static final String LNUM_THIRD_ID = "lnum_third_id";
    public static final String TYPE = "type";
    public static final String MEDIA = "media";
    public static final String LENGTH = "length";
    public static final String TIMESTAMP = "timestamp";
    public static final String UUID = "uuid";

    /**
     * Stored by its explicit code, not its ordinal, so reordering constants does not change saved
     * data.
     */
    public enum Media {
        AUDIO(1), VIDEO(2);

        private final int value;

        Media(final int value) {
            this.value = value;
        }

        public int asInt() {
            return this.value;
        }

        /**
         * Scans all constants for the code, e.g. 2 gives VIDEO; an unknown code such as 3 gives
         * null.
         */
        public static Media parse(final int code) {
            for (Media media : Media.values()) {
                if (media.asInt() == code) {
                    return media;
                }
            }
            return null;
        }
    }

    /**
     * Codes do not follow declaration order, e.g. INCOMING_DECLINED is second but has code 7, so
     * storage must use asInt and parse.
     */
    public enum Type {
        INCOMING(1), INCOMING_DECLINED(7), MISSED(2), OUTGOING(3), OUTGOING_FAILED(4), OUTGOING_CANCELED(5), OUTGOING_DECLINED(
                6);

        private final int value;

        Type(final int value) {
            this.value = value;
        }

        public int asInt() {
            return this.value;
        }

        /**
         * Matches by code, so parse(7) gives INCOMING_DECLINED; unknown codes give null.
         */
        public static Type parse(final int code) {
            for (Type type : Type.values()) {
                if (type.asInt() == code) {
                    return type;
                }
            }
            return null;
        }
    }

    public CocoCall() {
        // empty
    }

    /**
     * A new call gets a fresh random UUID, the current time and zero length; the length is set
     * later with setLength.
     */
    public CocoCall(long lnumOwn, int lnumOwnId, long lnumThird, int lnumThirdId,
                    Type type, Media media) {
        this.uuid = java.util.UUID.randomUUID().toString();
        this.timestamp = System.currentTimeMillis();
        this.lnumOwn = lnumOwn;
        this.lnumThird = lnumThird;
        this.lnumOwnId = lnumOwnId;
        this.lnumThirdId = lnumThirdId;
        this.type = type;
        this.media = media;
        this.length = 0;
    }

    /**
     * Ignores any previous value and assigns a newly generated random UUID.
     */
    public void setUuid() {
        this.uuid = java.util.UUID.randomUUID().toString();
    }

    public void setLNumOwn(long lnumOwn) {
        this.lnumOwn = lnumOwn;
    }

    public void setLNumThird(long lnumThird) {
        this.lnumThird = lnumThird;
    }

    public void setLNumOwnId(int lnumOwnId) {
        this.lnumOwnId = lnumOwnId;
    }

    public void setLNumThirdId(int lnumThirdId) {
        this.lnumThirdId = lnumThirdId;
    }

    /**
     * Takes the stored integer code; an unknown code leaves type null.
     */
    public void setType(int code) {
        this.type = Type.parse(code);
    }

    public void setMedia(int code) {
        this.media = Media.parse(code);
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String getUuid() {
        return this.uuid;
    }

    public long getLNumOwn() {
        return this.lnumOwn;
    }

    public long getLNumThird() {
        return this.lnumThird;
    }

    public int getLNumOwnId() {
        return this.lnumOwnId;
    }

    public int getLNumThirdId() {
        return this.lnumThirdId;
    }

    public Type getType() {
        return this.type;
    }

    public Media getMedia() {
        return this.media;
    }

    public long getLength() {
        return this.length;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(UUID, this.uuid);
        values.put(TIMESTAMP, this.timestamp);
        values.put(LNUM_OWN, this.lnumOwn);
        values.put(LNUM_THIRD, this.lnumThird);
        values.put(LNUM_OWN_ID, this.lnumOwnId);
        values.put(LNUM_THIRD_ID, this.lnumThirdId);
        values.put(TYPE, this.type.asInt());
        values.put(MEDIA, this.media.asInt());
        values.put(LENGTH, this.length);
        return values;
    }

    /**
     * Reads columns by name. The _id column is not read, so the loaded call is identified only by
     * its uuid.
     */
    public static CocoCall fromCursor(Cursor cursor) {
        CocoCall call = new CocoCall();
        call.uuid = cursor.getString(cursor.getColumnIndex(UUID));
        call.timestamp = cursor.getLong(cursor.getColumnIndex(TIMESTAMP));
        call.lnumOwn = cursor.getLong(cursor.getColumnIndex(LNUM_OWN));
        call.lnumThird = cursor.getLong(cursor.getColumnIndex(LNUM_THIRD));
        call.lnumOwnId = cursor.getInt(cursor.getColumnIndex(LNUM_OWN_ID));
        call.lnumThirdId = cursor.getInt(cursor.getColumnIndex(LNUM_THIRD_ID));
        call.type = Type.parse(cursor.getInt(cursor.getColumnIndex(TYPE)));
        call.media = Media.parse(cursor.getInt(cursor.getColumnIndex(MEDIA)));
        call.length = cursor.getLong(cursor.getColumnIndex(LENGTH));
        return call;
    }

    /**
     * Any missing key makes the whole parse fail with a JSONException; unknown type or media codes
     * give null enums.
     */
    public CocoCall(JSONObject json) throws JSONException {
        try {
            this.uuid = json.getString("ud");
            this.lnumOwn = json.getLong("lo");
            this.lnumOwnId = json.getInt("loi");
            this.lnumThird = json.getLong("lt");
            this.lnumThirdId = json.getInt("lti");
            this.type = Type.parse(json.getInt("tp"));
            this.media = Media.parse(json.getInt("me"));
            this.length = json.getInt("le");
            this.timestamp = json.getLong("ts");
        } catch (JSONException e) {
            throw e;
        }
    }

    /**
     * Uses the same short keys the JSON constructor reads. Type and media must be non-null because
     * their codes are written with asInt.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        try {
            json.put("ud", this.uuid);
            json.put("lo", this.lnumOwn);
            json.put("loi", this.lnumOwnId);
            json.put("lt", this.lnumThird);
            json.put("lti", this.lnumThirdId);
            json.put("tp", this.type.asInt());
            json.put("me", this.media.asInt());
            json.put("le", this.length);
            json.put("ts", this.timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
        return json;
    }

    /**
     * Column names here are literal text equal to the constant values above, so a renamed constant
     * must also be changed in this statement.
     */
    public static void create(SQLiteDatabase db) {
        db.execSQL("create table if not exists calls ("
                + "_id integer primary key autoincrement, " + "uuid text, "
                + "timestamp integer, " + "lnum_own integer, " + "lnum_third integer, "
                + "lnum_own_id integer, " + "lnum_third_id integer, " + "type integer, "
                + "media integer, " + "length integer" + ");");
    }
}
