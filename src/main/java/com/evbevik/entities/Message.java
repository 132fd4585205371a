/*
 * Models a chat message that is converted between a row in the SQLite messages table, a JSON
 * object with short keys, and an in-memory object. The uuid field is used here but not declared
 * here, so it comes from AbstractEntity. Static helpers parse image bodies, which are
 * comma-separated fields: fields 1 and 2 hold the dimensions, field 3 the filename to download,
 * field 4 a Base64 key-and-IV blob, and field 5 a Base64 media hash. System notices are built by
 * systemMessage and recognised by isSystemMessage through a numeric range on contentType.
 */
package com.evbevik.entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.evbevik.R;
import com.evbevik.utils.CryptoHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Message extends AbstractEntity {
    public static final String TAG = "Message";
    
    /**
     * Column names shared by create, getContentValues and initFromCursor.
     */
    public static final String CHAT_ID = "chat_id";
    public static final String LNUM_OWN = "lnum_own";
    public static final String LNUM_THIRD = "lnum_third";
    public static final String BODY = "body";
    public static final String ISOWNMESSAGE = "isown";
    public static final String TYPE = "type";
    public static final String BUBBLE_TYPE = "bubbletype";
    public static final String CONTENT_TYPE = "contenttype";
    public static final String REMOTE_MSG_ID = "remote_message_id";
    public static final String STATUS = "status";
    public static final String TIMESTAMP = "timestamp";
    public static final String UUID = "uuid";

    public static final int BUBBLE_TYPE_SPEAK = 1;
    public static final int BUBBLE_TYPE_THINK = 2;

    /**
     * systemMessage puts TYPE_STATUS in type and its code in contentType. isSystemMessage and
     * getReadableBody both test contentType, not type.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_GIF = 2;
    public static final int TYPE_AUDIO = 3;
    public static final int TYPE_STATUS = 4;
    public static final int TYPE_PRIVATE = 5;
    
    // SYSTEM MESSAGES
    public static final int TYPE_SYSTEM_START_RANGE = 100;
    public static final int TYPE_SYSTEM_SESSION_SECURED = 110;
    public static final int TYPE_SYSTEM_REMOTE_IDENTITY_CHANGED = 111;
    /**
     * Upper end of the inclusive range 100 to 199 that isSystemMessage checks; 110 and 111 fall
     * inside it.
     */
    public static final int TYPE_SYSTEM_END_RANGE = 199;
    
    /**
     * Receive-side states are negative or STATUS_RECEIVED (0), and send-side states run from 1 to
     * 8. A message whose status was never set reads as STATUS_RECEIVED.
     */
    public static final int STATUS_RECEIVING = -1;
    public static final int STATUS_RECEIVED_OFFER = -2;
    public static final int STATUS_RECEPTION_FAILED = -3;
    public static final int STATUS_RECEIVED = 0;
    public static final int STATUS_UNSEND = 1;
    public static final int STATUS_SEND = 2;
    public static final int STATUS_SEND_FAILED = 3;
    public static final int STATUS_SEND_REJECTED = 4;
    public static final int STATUS_WAITING = 5;
    public static final int STATUS_OFFERED = 6;
    public static final int STATUS_SEND_RECEIVED = 7;
    public static final int STATUS_SEND_DISPLAYED = 8;

    /**
     * remoteMsgId and status are protected so subclasses can reach them. remoteMsgId stays null
     * until it is set, and is then stored as NULL and left out of the JSON.
     */
    protected String remoteMsgId = null;
    private int chatId;
    private long lnumOwn;
    private long lnumThird;
    private boolean isOwnMessage;
    private long timeStamp;
    private String body;
    private int type;
    private int bubbleType;
    private int contentType;
    protected int status;

    /**
     * Leaves every field at its default, including uuid. systemMessage then calls setUuid, and
     * fromCursor reads the uuid from the row.
     */
    public Message() {
    }

    /**
     * Copies the chat's id and both numbers and stamps the current time. uuid, type, status and
     * the other fields keep their defaults, so type is TYPE_TEXT (0) and status is STATUS_RECEIVED
     * (0) until they are set.
     */
    public Message(Chat chat, String body) {
        this.chatId = chat.getId();
        this.lnumOwn = chat.getLNumOwn();
        this.lnumThird = chat.getLNumThird();
        this.body = body;
        this.timeStamp = System.currentTimeMillis();
    }

    /**
     * Sets only the body; the chat fields, time and uuid stay at their defaults.
     */
    public Message(String body)
    {
        this.body = body;
    }

    /**
     * Every key except "rud" is required, so a missing one throws JSONException. A missing or null
     * "rud" leaves remoteMsgId null, which matches toJSON leaving the key out.
     */
    public Message(JSONObject json) throws JSONException {
        try {
            this.uuid = json.getString("ud");
            if (!json.isNull("rud")) {
                this.remoteMsgId = json.getString("rud");
            }
            this.chatId = json.getInt("ci");
            this.lnumOwn = json.getLong("lo");
            this.lnumThird = json.getLong("lt");
            this.body = json.getString("bo");
            this.isOwnMessage = json.getBoolean("ow");
            this.type = json.getInt("tp");
            this.bubbleType = json.getInt("bt");
            this.contentType = json.getInt("ct");
            this.status = json.getInt("st");
            this.timeStamp = json.getLong("ts");
        } catch (JSONException e) {
            throw e;
        }

    }

    /**
     * Builds a notice with a fresh uuid and the current time. Because the code goes into
     * contentType, isSystemMessage is true for codes from 100 to 199. lnumOwn, lnumThird and
     * status stay 0.
     */
    public static Message systemMessage(int chatId, int code, String body) {
        Message message = new Message();
        message.setUuid();

        message.setType(Message.TYPE_STATUS);
        message.setContentType(code);

        message.setChatId(chatId);
        message.setBody(body);

        message.setTimeStamp(System.currentTimeMillis());
        return message;
    }

    /**
     * Both bounds are inclusive: 110 gives true, and 200 or 99 give false.
     */
    public boolean isSystemMessage() {
        return contentType >= Message.TYPE_SYSTEM_START_RANGE
                && contentType <= Message.TYPE_SYSTEM_END_RANGE;
    }

    /* HELPERS TO READ IMAGE PAYLOAD */

    public String getReadableBody(Context context) {
        // An image body holds comma-separated metadata, so a localized placeholder is shown
        // instead. Other bodies are trimmed, and a null body gives "".
        if (contentType == TYPE_IMAGE) {
            return context.getText(R.string.image_file).toString();
        } else {
            if (this.body == null) { return ""; }
            return this.body.trim();
        }
    }

    /**
     * Splits on commas; fewer than three fields gives the fullscreen default. For example,
     * "a,640,480,f" gives "640,480".
     */
    public static String getDim(String body) {
        String[] imageMeta = body.split(",");
        if (imageMeta.length < 3) {
            // without meta return "common" dimensions for fullscreen
            return "1920,1080";
        } else {
            return imageMeta[1] + "," + imageMeta[2];
        }
    }

    /**
     * Needs at least six fields and decodes field 5 with Base64.DEFAULT. A shorter body returns
     * null, which callers must handle.
     */
    public static byte[] getMediaHash(String body) {
        String[] imageMeta = body.split(",");
        if (imageMeta.length < 6) {
            return null;
        } else {
            return Base64.decode(imageMeta[5], Base64.DEFAULT);
        }
    }

    /**
     * Needs at least five fields; field 4 is Base64-decoded with NO_WRAP and passed to
     * CryptoHelper.getKeyAndIv. A shorter body returns null.
     */
    public static CryptoHelper.KeyAndIv getAesKeyAndIv(String body) {
        String[] imageMeta = body.split(",");
        if (imageMeta.length < 5) {
            return null;
        } else {
            return CryptoHelper.getKeyAndIv(Base64.decode(imageMeta[4], Base64.NO_WRAP));
        }
    }

    /**
     * Expects at least four comma-separated fields; unlike the helpers above, it has no length
     * check and no fallback.
     */
    public String getImageFilenameToDownload() {
        String[] imageMeta = this.body.split(",");
        return imageMeta[3];
    }

    /* END HELPERS TO READ IMAGE PAYLOAD */

    public void setUuid() {
        // Each call replaces any existing uuid with a new random one.
        this.uuid = java.util.UUID.randomUUID().toString();
    }

    public void setChatId(int chatId) {
        this.chatId = chatId;
    }

    public void setLNumOwn(long lnumOwn) {
        this.lnumOwn = lnumOwn;
    }

    public void setLNumThird(long lnumThird) {
        this.lnumThird = lnumThird;
    }

    public void setIsOwnMessage(boolean isown) {
        this.isOwnMessage = isown;
    }

    public void setTimeStamp(long timestamp) {
        this.timeStamp = timestamp;
    }

    public void setBubbleType(int bubbletype) { this.bubbleType = bubbletype; }

    public void setContentType(int contenttype) { this.contentType = contenttype; }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setRemoteMsgId(String id) {
        this.remoteMsgId = id;
    }

    public int getBubbleType() {
        return this.bubbleType;
    }

    public int getContentType() {
        return this.contentType;
    }

    public int getChatId() {
        return this.chatId;
    }

    public long getLNumOwn() {
        return this.lnumOwn;
    }

    public long getLNumThird() {
        return this.lnumThird;
    }

    public boolean isOwnMessage() {
        return this.isOwnMessage;
    }

    public long getTimeStamp() {
        return this.timeStamp;
    }

    public String getBody() {
        return this.body;
    }

    public int getStatus() {
        return this.status;
    }

    public int getType() {
        return this.type;
    }

    public String getRemoteMsgId() {
        return this.remoteMsgId;
    }

    /**
     * Booleans are stored as 1/0. The _id column is not written, so SQLite assigns it, and the
     * object never holds it.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(UUID, this.uuid);
        values.put(CHAT_ID, this.chatId);
        values.put(LNUM_OWN, this.lnumOwn);
        values.put(LNUM_THIRD, this.lnumThird);
        values.put(BODY, this.body);
        values.put(TIMESTAMP, this.timeStamp);
        values.put(STATUS, this.status);
        values.put(CONTENT_TYPE, this.contentType);
        values.put(TYPE, this.type);
        values.put(ISOWNMESSAGE, this.isOwnMessage ? 1 : 0);
        values.put(BUBBLE_TYPE, this.bubbleType);
        values.put(REMOTE_MSG_ID, this.remoteMsgId);
        return values;
    }

    /**
     * Builds an empty message and fills it from the cursor's current row.
     */
    public static Message fromCursor(Cursor cursor) {
        Message message = new Message();
        message.initFromCursor(cursor);
        return message;
    }

    /**
     * Public so an existing instance can be refilled from a row. Columns are found by name and _id
     * is not read.
     */
    public void initFromCursor(final Cursor cursor) {
        this.uuid = cursor.getString(cursor.getColumnIndex(UUID));
        this.chatId = cursor.getInt(cursor.getColumnIndex(CHAT_ID));
        this.lnumOwn = cursor.getLong(cursor.getColumnIndex(LNUM_OWN));
        this.lnumThird = cursor.getLong(cursor.getColumnIndex(LNUM_THIRD));
        this.body = cursor.getString(cursor.getColumnIndex(BODY));
        this.isOwnMessage = cursor.getInt(cursor.getColumnIndex(ISOWNMESSAGE)) == 1;
        this.bubbleType = cursor.getInt(cursor.getColumnIndex(BUBBLE_TYPE));
        this.contentType = cursor.getInt(cursor.getColumnIndex(CONTENT_TYPE));
        this.timeStamp = cursor.getLong(cursor.getColumnIndex(TIMESTAMP));
        this.type = cursor.getInt(cursor.getColumnIndex(TYPE));
        this.status = cursor.getInt(cursor.getColumnIndex(STATUS));
        this.remoteMsgId = cursor.getString(cursor.getColumnIndex(REMOTE_MSG_ID));
    }

    /**
     * org.json drops a key whose value is null, so a null remoteMsgId leaves out "rud", which the
     * JSON constructor accepts. A null uuid would leave out "ud", which the constructor requires,
     * so set the uuid before building JSON that will be read back.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        try {
            json.put("ud", this.uuid);
            json.put("rud", this.remoteMsgId);
            json.put("ci", this.chatId);
            json.put("lo", this.lnumOwn);
            json.put("lt", this.lnumThird);
            json.put("bo", this.body);
            json.put("ow", this.isOwnMessage);
            json.put("tp", this.type);
            json.put("bt", this.bubbleType);
            json.put("ct", this.contentType);
            json.put("st", this.status);
            json.put("ts", this.timeStamp);

        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
        return json;
    }
    
    /**
     * Calling this again when "messages" already exists does nothing. The autoincrement _id has no
     * matching field in the object; rows are tied to messages through the uuid column.
     */
    public static void create(SQLiteDatabase db) {
         db.execSQL(
             "create table if not exists " + "messages" + " (" +
                     "_id" + " integer primary key autoincrement, " +
                     UUID + " text, " +
                     REMOTE_MSG_ID + " text, " +
                     CHAT_ID + " integer, " +
                     LNUM_OWN + " integer, " +
                     LNUM_THIRD + " integer, " +
                     BODY + " text, " +
                     ISOWNMESSAGE + " integer, " +
                     TYPE + " integer, " +
                     BUBBLE_TYPE + " integer, " +
                     CONTENT_TYPE + " integer, " +
                     STATUS + " integer, " +
                     TIMESTAMP + " integer" +
                     ");"
         );
    }
}
