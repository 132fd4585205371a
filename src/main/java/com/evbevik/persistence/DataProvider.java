/*
 * Exposes the app's SQLite tables (messages, chats, numbers, contacts, packets to deliver and
 * calls) through a ContentProvider. A UriMatcher maps each request URI to a table, and on
 * single-row paths the last path segment becomes an _id or uuid filter. Every insert, update and
 * delete notifies the content resolver on the table's base URI, and each returned cursor is
 * registered for such notifications. Inserts and deletes on chats, and all writes on numbers and
 * contacts, reload the matching Cache data before notifying. The nested DatabaseHandler owns the
 * schema: it creates the tables through the entity classes, drops and recreates them for a full
 * wipe, and migrates older databases step by step up to version 8.
 */
package com.evbevik.persistence;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import com.evbevik.entities.Chat;
import com.evbevik.entities.CocoCall;
import com.evbevik.entities.CocoContact;
import com.evbevik.entities.Message;
import com.evbevik.entities.PacketToDeliver;

/**
 * Every CRUD method gets its database from dbHandler, so onCreate must have run before any query
 * or write reaches this provider.
 */
public class DataProvider extends ContentProvider {
	
	private static final String TAG = "DataProvider";
	/**
	 * Match codes returned by uriMatcher; each CRUD method switches on them, and a URI the matcher
	 * does not recognise falls to a default branch that throws IllegalArgumentException.
	 */
	private static final int MESSAGES_ALLROWS = 1;
	private static final int MESSAGES_SINGLE_ROW = 2;
	private static final int MESSAGES_ALLROWS_OF_CHAT = 3;
	private static final int CHATS_ALLROWS = 4;
	private static final int CHATS_SINGLE_ROW = 5;
	private static final int CHATS_ALLROWS_OF_NUMBER = 6;
	private static final int NUMBERS_ALLROWS = 7;
	private static final int NUMBERS_SINGLE_ROW = 8;
	private static final int CONTACTS_ALLROWS = 9;
	private static final int CONTACTS_SINGLE_ROW = 10;
	private static final int MESSAGES_ASCENDING = 11;
	private static final int PACKETS_TO_DELIVER_SINGLE_ROW = 14;
	private static final int PACKETS_TO_DELIVER_ALLROWS = 15;
	private static final int CALLS_ALLROWS = 16;
	private static final int CALLS_SINGLE_ROW = 17;
	private static final int CLEAR_DATABASE = 18;
	private static final int AUTOINCREMENT = 19;
	
	/**
	 * Column names shared with callers that build ContentValues and selections; they have to agree
	 * with the columns the entity create methods and the DatabaseHandler migrations produce.
	 */
	public static final String COL_ID = "_id";
	public final static String COL_UUID = "uuid";
	public static final String COL_CHATID = "chat_id";
	public static final String COL_LNUM_THIRD = "lnum_third";
	public static final String COL_SNUM_THIRD = "snum_third";
	public static final String COL_LNUM_OWN = "lnum_own";
	public static final String COL_SNUM_OWN = "snum_own";
	public static final String COL_REMOTE_MESSAGE_ID = "remote_message_id";
	public static final String COL_BODY = "body";
	public static final String COL_TYPE = "type";
	public static final String COL_LENGTH = "length";
	public static final String COL_BUBBLETYPE = "bubbletype";
	public static final String COL_CONTENTTYPE = "contenttype";
	public static final String COL_TIMESTAMP = "timestamp";
	public static final String COL_STATUS = "status";
	public static final String COL_OWN = "isown";
	public static final String COL_FIRSTNAME = "firstname";
	public static final String COL_LASTNAME = "lastname";
	public static final String COL_LNUM = "lnum";
	public static final String COL_SNUM = "snum";
	public static final String COL_HASAVATAR = "hasavatar";
	public static final String COL_DEACTIVATION_SYNC = "deactivation_sync";
	public static final String COL_ACCEPT_MEDIA = "accept_media";
	public static final String COL_CODEWORD = "codeword";
	public static final String COL_CONFIRM_MESSAGES = "confirm_messages";
	public static final String COL_BROADCAST_PRESENCE = "broadcast_presence";
	public static final String COL_PRIVACY = "privacy";
	public static final String COL_SUBSCRIBERS = "subscribers";
	public static final String COL_NOTIFY = "notify";
	public static final String COL_BLOCKED = "isblocked";
	public static final String COL_AVATAR_SYNCD = "avatar_syncd";
	public static final String COL_MODEHIDE = "modehide";
	public static final String COL_ASSOCIATED_NUMBER_ID = "associated_number_id";
	public static final String COL_SUBSCRIBED = "subscribed";
	public static final String COL_BLOCKHASH = "block_hash";
	public static final String COL_MUC_TITLE = "muc_title";
	public static final String COL_NICK = "nick";
	public static final String COL_ATTRIBUTES = "attributes";
	public static final String COL_UNREAD_MESSAGES = "unread_messages";
	public static final String COL_LAST_MESSAGE = "text_last_message";
	public static final String COL_TOTAL_MESSAGES = "total_messages";
	public static final String COL_MEDIA = "media";
	
	/**
	 * Set once in onCreate; SQLiteOpenHelper opens or creates the database file lazily on the
	 * first getReadableDatabase or getWritableDatabase call.
	 */
	private DatabaseHandler dbHandler;
	
	/**
	 * Used only with delete, which drops and recreates every table; observers of this URI are
	 * notified after the wipe.
	 */
	public static final Uri CONTENT_URI_CLEAR_DATABASE = Uri.parse("content://com.evbevik.provider/clear_database");
	//used to load the most recent messages of a chat in ascending order
	public static final Uri CONTENT_URI_ASCENDING = Uri.parse("content://com.evbevik.provider/ascending");
	
	/**
	 * Base URIs for each table; adding one segment addresses a single row, by uuid for messages,
	 * packets and calls and by _id for chats, numbers and contacts.
	 */
	public static final Uri CONTENT_URI_MESSAGES = Uri.parse("content://com.evbevik.provider/messages");
	public static final String TABLE_MESSAGES = "messages";
	
	public static final Uri CONTENT_URI_CHATS = Uri.parse("content://com.evbevik.provider/chats");
	public static final String TABLE_CHATS = "chats";
	
	public static final Uri CONTENT_URI_NUMBERS = Uri.parse("content://com.evbevik.provider/numbers");
	public static final String TABLE_NUMBERS = "numbers";
	
	public static final Uri CONTENT_URI_CONTACTS = Uri.parse("content://com.evbevik.provider/contacts");
	public static final String TABLE_CONTACTS = "contacts";
	
	public static final Uri CONTENT_URI_PACKETS_TO_DELIVER = Uri.parse("content://com.evbevik.provider/packets_to_deliver");
	public static final String TABLE_PACKETS_TO_DELIVER = "packets_to_deliver";
	
	public static final Uri CONTENT_URI_CALLS = Uri.parse("content://com.evbevik.provider/calls");
	public static final String TABLE_CALLS = "calls";
	
	/**
	 * Query-only; the matcher accepts it only with one more segment naming a table, and the cursor
	 * then holds that table's seq value from sqlite_sequence.
	 */
	public static final Uri CONTENT_URI_AUTOINCREMENT = Uri.parse("content://com.evbevik.provider/autoincrement");
	
	/**
	 * 86,400,000 ms * 2 / 3 = 57,600,000 ms, i.e. 16 hours; the first time window for recent
	 * messages, later widened by powers of 7.
	 */
	private static final long TIMEPERIOD = DateUtils.DAY_IN_MILLIS * 2 / 3;
	
	public static final String COL_LNUM_OWN_ID = "lnum_own_id";
	public static final String COL_LNUM_THIRD_ID = "lnum_third_id";
	public static final String COL_CATEGORY = "category";
	public static final String COL_ACTIVE = "isactive";
	public static final String COL_SILENT = "issilent";
	public static final String COL_SOURCE_TYPE = "source_type";
	public static final String COL_ARG = "arg";
	
	/**
	 * Built once in the static block; match() returns UriMatcher.NO_MATCH, which only the default
	 * branches handle, for any path not added there.
	 */
	private static final UriMatcher uriMatcher;
	static{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The ascending base URI is matched only when followed by /messages; on its own it yields
		// NO_MATCH.
		uriMatcher.addURI("com.evbevik.provider", "ascending/messages", MESSAGES_ASCENDING);
		uriMatcher.addURI("com.evbevik.provider", "messages", MESSAGES_ALLROWS);
		// The * wildcard matches any single segment, so the handlers read it unparsed through
		// getLastPathSegment().
		uriMatcher.addURI("com.evbevik.provider", "messages/*", MESSAGES_SINGLE_ROW);
		uriMatcher.addURI("com.evbevik.provider", "chats", CHATS_ALLROWS);
		uriMatcher.addURI("com.evbevik.provider", "chats/*", CHATS_SINGLE_ROW);
		uriMatcher.addURI("com.evbevik.provider", "numbers", NUMBERS_ALLROWS);
		uriMatcher.addURI("com.evbevik.provider", "numbers/*", NUMBERS_SINGLE_ROW);
		uriMatcher.addURI("com.evbevik.provider", "contacts", CONTACTS_ALLROWS);
		uriMatcher.addURI("com.evbevik.provider", "contacts/*", CONTACTS_SINGLE_ROW);
		uriMatcher.addURI("com.evbevik.provider", "calls", CALLS_ALLROWS);
		uriMatcher.addURI("com.evbevik.provider", "calls/*", CALLS_SINGLE_ROW);
		uriMatcher.addURI("com.evbevik.provider", "packets_to_deliver", PACKETS_TO_DELIVER_ALLROWS);
		uriMatcher.addURI("com.evbevik.provider", "packets_to_deliver/*", PACKETS_TO_DELIVER_SINGLE_ROW);
		uriMatcher.addURI("com.evbevik.provider", "clear_database", CLEAR_DATABASE);
		uriMatcher.addURI("com.evbevik.provider", "autoincrement/*", AUTOINCREMENT);
	}
	
	@Override
	public boolean onCreate() {
		// Only constructs the helper; returning true reports a successful start even though no
		// database has been opened yet.
		dbHandler = new DatabaseHandler(getContext());
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
		// Reads need no write access; each branch below either configures builder for the shared
		// query at the end or returns its own cursor early.
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		String groupBy = null;
		Cursor cursor = null;
		
		switch (uriMatcher.match(uri)) {
			case MESSAGES_ALLROWS:
				builder.setTables(TABLE_MESSAGES);
				break;
			case MESSAGES_ASCENDING:
				// On this path selectionArgs[0] is the chat id looked up in Cache and
				// selectionArgs[1] the requested row count; the caller's projection, selection and
				// sort are not used.
				Chat selectedChat = Cache.getChat(Integer.parseInt(selectionArgs[0]));
				long currentTime = System.currentTimeMillis();
				long epoch = currentTime - DataProvider.TIMEPERIOD;
				int limit = 20;
				// Example: a chat with 8 messages gives limit 8; with 100 messages, a request of
				// 50 gives 50 and a request of 5 is raised to 20. A chat with 0 messages gives
				// LIMIT 0, so no widening runs.
				if (selectedChat.getTotalMessages() < 20){
					limit = (int)selectedChat.getTotalMessages();
				} else {
					limit = Math.max(20, Integer.valueOf(selectionArgs[1]));
				}
				// The inner query keeps the newest limit rows of the chat within the last
				// TIMEPERIOD, and the outer ORDER BY puts them back oldest-first, so the cursor
				// ends with the latest message.
				builder.setTables(" ( SELECT * FROM "+TABLE_MESSAGES+" WHERE "+COL_CHATID+" = "+selectedChat.getId()+" AND "+COL_TIMESTAMP+" > "+epoch +" ORDER BY "+ COL_TIMESTAMP + " DESC LIMIT "+ limit+" )");
				cursor = builder.query(db, null, null, null, null, null, " "+COL_TIMESTAMP+" ASC ");
				int resultingRows = cursor.getCount();
				//enlarge result if needed & possible
				int attempt = 1;
				// Widens the window while too few rows came back: attempt 1 looks back 16 h * 7 =
				// 112 h, attempt 2 16 h * 49 = 784 h, attempt 3 16 h * 343 = 5488 h.
				while ((resultingRows < limit) && (attempt <= 3)) {
					//reset cursor
					builder.setTables(" ( SELECT * FROM "+TABLE_MESSAGES+" WHERE "
										+COL_CHATID+" = "+selectedChat.getId()
										+" AND "+COL_TIMESTAMP+" > "+(currentTime - (DataProvider.TIMEPERIOD * Math.pow(7.0, attempt)))
										+" ORDER BY "+ COL_TIMESTAMP + " DESC LIMIT "+ limit+" )");
					// The previous cursor is closed before the variable is replaced, since nothing
					// else holds a reference to it.
					cursor.close();
					cursor = builder.query(db, null, null, null, null, null, " "+COL_TIMESTAMP+" ASC ");
					resultingRows = cursor.getCount();
					attempt++;
				}
				//if we still dont retrieve enough, do full query
				if ((resultingRows < limit) && (attempt == 4)) {
					//reset cursor
					builder.setTables(" ( SELECT * FROM "+TABLE_MESSAGES+" WHERE "
										+COL_CHATID+" = "+selectedChat.getId()
										+" ORDER BY "+ COL_TIMESTAMP + " DESC LIMIT "+ limit+" )");
					cursor.close();
					cursor = builder.query(db, null, null, null, null, null, " "+COL_TIMESTAMP+" ASC ");
				}
				// Registered on the messages base URI rather than the request URI, because message
				// inserts, updates and deletes notify that URI.
				cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI_MESSAGES);
				return cursor;
			case MESSAGES_SINGLE_ROW:
				// appendWhereEscapeString quotes the segment as an SQL string literal, so a uuid
				// cannot break out of the WHERE clause.
				builder.setTables(TABLE_MESSAGES);
				builder.appendWhere(COL_UUID + " = ");
				builder.appendWhereEscapeString(uri.getLastPathSegment());
				break;
			case MESSAGES_ALLROWS_OF_CHAT:
				builder.setTables(TABLE_MESSAGES);
				builder.appendWhere(COL_CHATID + " = ");
				builder.appendWhereEscapeString(uri.getLastPathSegment());
				break;
			case CHATS_ALLROWS:
				builder.setTables(TABLE_CHATS);
				break;
			case CHATS_SINGLE_ROW:
				builder.setTables(TABLE_CHATS);
				builder.appendWhere(COL_ID + " = ");
				builder.appendWhereEscapeString(uri.getLastPathSegment());
				break;
			case CHATS_ALLROWS_OF_NUMBER:
				builder.setTables(TABLE_CHATS);
				builder.appendWhere(COL_LNUM_OWN_ID + " = ");
				builder.appendWhereEscapeString(uri.getLastPathSegment());
				break;
			case NUMBERS_ALLROWS:
				builder.setTables(TABLE_NUMBERS);
				break;
			case NUMBERS_SINGLE_ROW:
				builder.setTables(TABLE_NUMBERS);
				builder.appendWhere(COL_ID + " = ");
				builder.appendWhereEscapeString(uri.getLastPathSegment());
				break;
			case CONTACTS_ALLROWS:
				builder.setTables(TABLE_CONTACTS);
				break;
			case CONTACTS_SINGLE_ROW:
				builder.setTables(TABLE_CONTACTS);
				builder.appendWhere(COL_ID + " = ");
				builder.appendWhereEscapeString(uri.getLastPathSegment());
				break;
			case PACKETS_TO_DELIVER_ALLROWS:
				builder.setTables(TABLE_PACKETS_TO_DELIVER);
				break;
			case PACKETS_TO_DELIVER_SINGLE_ROW:
				builder.setTables(TABLE_PACKETS_TO_DELIVER);
				builder.appendWhere(COL_UUID + " = ");
				builder.appendWhereEscapeString(uri.getLastPathSegment());
				break;
			case CALLS_ALLROWS:
				builder.setTables(TABLE_CALLS);
				break;
			case CALLS_SINGLE_ROW:
				builder.setTables(TABLE_CALLS);
				builder.appendWhere(COL_UUID + " = ");
				builder.appendWhereEscapeString(uri.getLastPathSegment());
				break;
			// Reads the AUTOINCREMENT counter SQLite keeps per table; the caller's projection is
			// replaced so the cursor has the single column seq, and the result is empty if the
			// table has not had a row inserted yet.
			case AUTOINCREMENT:
				builder.setTables("sqlite_sequence");
				builder.appendWhere("name = ");
				builder.appendWhereEscapeString(uri.getLastPathSegment());
				projection = new String[1];
				projection[0] = "seq";
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		
		// Any caller selection is ANDed with the WHERE built above; groupBy stays null on every
		// path that reaches here.
		cursor = builder.query(db, projection, selection, selectionArgs, groupBy, null, sort);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the table base URIs are accepted; an insert on a single-row or special URI throws
		// IllegalArgumentException.
		SQLiteDatabase db = dbHandler.getWritableDatabase();

		long rowID = 0;
		switch (uriMatcher.match(uri)){
			case MESSAGES_ALLROWS:
				// insertOrThrow raises SQLException on a constraint or other failure instead of
				// returning -1, so a failed insert sends no notification.
				rowID = db.insertOrThrow(TABLE_MESSAGES, null, values);
				getContext().getContentResolver().notifyChange(CONTENT_URI_MESSAGES, null);
				break;
			case CHATS_ALLROWS:
				rowID = db.insertOrThrow(TABLE_CHATS, null, values);
				// The cache is reloaded before notifying, so observers that react to the change
				// already read a cache holding the new row.
				Cache.loadChats();
				getContext().getContentResolver().notifyChange(CONTENT_URI_CHATS, null);
				break;
			case NUMBERS_ALLROWS:
				rowID = db.insertOrThrow(TABLE_NUMBERS, null, values);
				Cache.loadNumbers();
				getContext().getContentResolver().notifyChange(CONTENT_URI_NUMBERS, null);
				break;
			case CONTACTS_ALLROWS:
				rowID = db.insertOrThrow(TABLE_CONTACTS, null, values);
				Cache.loadContacts();
				getContext().getContentResolver().notifyChange(CONTENT_URI_CONTACTS, null);
				break;
			case PACKETS_TO_DELIVER_ALLROWS:
				rowID = db.insertOrThrow(TABLE_PACKETS_TO_DELIVER, null, values);
				getContext().getContentResolver().notifyChange(CONTENT_URI_PACKETS_TO_DELIVER, null);
				break;
			case CALLS_ALLROWS:
				rowID = db.insertOrThrow(TABLE_CALLS, null, values);
				getContext().getContentResolver().notifyChange(CONTENT_URI_CALLS, null);
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		uri = ContentUris.withAppendedId(uri, rowID);

		return uri;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Each branch deletes, refreshes Cache where the table has one, then notifies; the count
		// returned is the number of rows removed.
		SQLiteDatabase db = dbHandler.getWritableDatabase();	    
		int deleteCount = 0;

		switch(uriMatcher.match(uri)){
		    case MESSAGES_ALLROWS:
		        // A null selection makes SQLiteDatabase.delete remove every row of the table.
		        deleteCount = db.delete(TABLE_MESSAGES, selection, selectionArgs);
		        getContext().getContentResolver().notifyChange(CONTENT_URI_MESSAGES, null);
		        break;
		    case MESSAGES_SINGLE_ROW:
		        String messageUuid = uri.getLastPathSegment();
		        // The segment is bound as a ? argument, so the uuid is matched literally.
		        deleteCount = db.delete(TABLE_MESSAGES, COL_UUID + " = ?", new String[]{messageUuid});
		        getContext().getContentResolver().notifyChange(CONTENT_URI_MESSAGES, null);
		        break;
		    case CHATS_ALLROWS:
		        deleteCount = db.delete(TABLE_CHATS, selection, selectionArgs);
		        Cache.loadChats();
		        getContext().getContentResolver().notifyChange(CONTENT_URI_CHATS, null);
		        break;
		    case CHATS_SINGLE_ROW:
		        String chatId = uri.getLastPathSegment();
		        deleteCount = db.delete(TABLE_CHATS, COL_ID + " = ?", new String[]{chatId});
		        Cache.loadChats();
		        getContext().getContentResolver().notifyChange(CONTENT_URI_CHATS, null);
		        break;
		    case NUMBERS_ALLROWS:
		        deleteCount = db.delete(TABLE_NUMBERS, selection, selectionArgs);
		        Cache.loadNumbers();
		        getContext().getContentResolver().notifyChange(CONTENT_URI_NUMBERS, null);
		        break;
		    case NUMBERS_SINGLE_ROW:
		        String numberId = uri.getLastPathSegment();
		        deleteCount = db.delete(TABLE_NUMBERS, COL_ID + " = ?", new String[]{numberId});
		        Cache.loadNumbers();
		        getContext().getContentResolver().notifyChange(CONTENT_URI_NUMBERS, null);
		        break;
		    case CONTACTS_ALLROWS:
		        deleteCount = db.delete(TABLE_CONTACTS, selection, selectionArgs);
		        Cache.loadContacts();
		        getContext().getContentResolver().notifyChange(CONTENT_URI_CONTACTS, null);
		        break;
		    case CONTACTS_SINGLE_ROW:
		        String contactId = uri.getLastPathSegment();
		        deleteCount = db.delete(TABLE_CONTACTS, COL_ID + " = ?", new String[]{contactId});
		        Cache.loadContacts();
		        getContext().getContentResolver().notifyChange(CONTENT_URI_CONTACTS, null);
		        break;
		    case PACKETS_TO_DELIVER_ALLROWS:
		    	deleteCount = db.delete(TABLE_PACKETS_TO_DELIVER, selection, selectionArgs);
		    	getContext().getContentResolver().notifyChange(CONTENT_URI_PACKETS_TO_DELIVER, null);
		    	break;
		    case PACKETS_TO_DELIVER_SINGLE_ROW:
		    	 String packetUuid = uri.getLastPathSegment();
			        deleteCount = db.delete(TABLE_PACKETS_TO_DELIVER, COL_UUID + " = ?", new String[]{packetUuid});
			        getContext().getContentResolver().notifyChange(CONTENT_URI_PACKETS_TO_DELIVER, null);
			        break;
		    case CALLS_ALLROWS:
		        deleteCount = db.delete(TABLE_CALLS, selection, selectionArgs);
		        getContext().getContentResolver().notifyChange(CONTENT_URI_CALLS, null);
		        break;
		    case CALLS_SINGLE_ROW:
		        String callUuid = uri.getLastPathSegment();
		        deleteCount = db.delete(TABLE_CALLS, COL_UUID + " = ?", new String[]{callUuid});
		        getContext().getContentResolver().notifyChange(CONTENT_URI_CALLS, null);
		        break;
		    case CLEAR_DATABASE:
		    	// Drops and recreates all six tables, leaving an empty schema at the current
		    	// version.
		    	try {
		    		dbHandler.dropTables(db);
		    		dbHandler.createTables(db);
					// A successful wipe reports 0 rows, not the number of rows removed.
					deleteCount = 0;
				} catch (Exception e) {
					// Any failure yields -1; if a DROP throws, the later drops and the recreation
					// are skipped, and observers are still notified below.
					deleteCount = -1;
				}
		        getContext().getContentResolver().notifyChange(CONTENT_URI_CLEAR_DATABASE, null);
		        break;
		    default:
		        throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		
		return deleteCount;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Mirrors delete: each branch updates, refreshes Cache where listed, then notifies on the
		// table's base URI and returns the changed-row count.
		SQLiteDatabase db = dbHandler.getWritableDatabase();

		int updateCount = 0;
		switch(uriMatcher.match(uri)){
		    case MESSAGES_ALLROWS:
		        // A null selection makes SQLiteDatabase.update change every row of the table.
		        updateCount = db.update(TABLE_MESSAGES, values, selection, selectionArgs);
		        getContext().getContentResolver().notifyChange(CONTENT_URI_MESSAGES, null);
		        break;
		    case MESSAGES_SINGLE_ROW:
		        String messageUuid = uri.getLastPathSegment();
		        updateCount = db.update(TABLE_MESSAGES, values, COL_UUID + " = ?", new String[]{messageUuid});
		        getContext().getContentResolver().notifyChange(CONTENT_URI_MESSAGES, null);
		        break;
		    case CHATS_ALLROWS:
		        updateCount = db.update(TABLE_CHATS, values, selection, selectionArgs);
		        getContext().getContentResolver().notifyChange(CONTENT_URI_CHATS, null);
		        break;
		    case CHATS_SINGLE_ROW:
		        String chatId = uri.getLastPathSegment();
		        updateCount = db.update(TABLE_CHATS, values, COL_ID + " = ?", new String[]{chatId});
		        getContext().getContentResolver().notifyChange(CONTENT_URI_CHATS, null);
		        break;
		    case NUMBERS_ALLROWS:
		        updateCount = db.update(TABLE_NUMBERS, values, selection, selectionArgs);
		        // Numbers are reloaded into Cache after any update so code reading Cache sees the
		        // new values before observers are notified.
		        Cache.loadNumbers();
		        getContext().getContentResolver().notifyChange(CONTENT_URI_NUMBERS, null);
		        break;
		    case NUMBERS_SINGLE_ROW:
		        String numberId = uri.getLastPathSegment();
		        updateCount = db.update(TABLE_NUMBERS, values, COL_ID + " = ?", new String[]{numberId});
		        Cache.loadNumbers();
		        getContext().getContentResolver().notifyChange(CONTENT_URI_NUMBERS, null);
		        break;
		    case CONTACTS_ALLROWS:
		        updateCount = db.update(TABLE_CONTACTS, values, selection, selectionArgs);
		        // Contacts are reloaded for the same reason as numbers, on both the all-rows and
		        // single-row paths.
		        Cache.loadContacts();
		        getContext().getContentResolver().notifyChange(CONTENT_URI_CONTACTS, null);
		        break;
		    case CONTACTS_SINGLE_ROW:
		        String contactId = uri.getLastPathSegment();
		        updateCount = db.update(TABLE_CONTACTS, values, COL_ID + " = ?", new String[]{contactId});
		        Cache.loadContacts();
		        getContext().getContentResolver().notifyChange(CONTENT_URI_CONTACTS, null);
		        break;
		    case PACKETS_TO_DELIVER_ALLROWS:
		    	updateCount = db.update(TABLE_PACKETS_TO_DELIVER, values, selection, selectionArgs);
		    	getContext().getContentResolver().notifyChange(CONTENT_URI_PACKETS_TO_DELIVER, null);
		    	break;
		    case PACKETS_TO_DELIVER_SINGLE_ROW:
		    	String packetUuid = uri.getLastPathSegment();
			    updateCount = db.update(TABLE_PACKETS_TO_DELIVER, values, COL_UUID + " = ?", new String[]{packetUuid});
			    getContext().getContentResolver().notifyChange(CONTENT_URI_PACKETS_TO_DELIVER, null);
			    break;
		    case CALLS_ALLROWS:
		        updateCount = db.update(TABLE_CALLS, values, selection, selectionArgs);
		        getContext().getContentResolver().notifyChange(CONTENT_URI_CALLS, null);
		        break;
		    case CALLS_SINGLE_ROW:
		        String callUuid = uri.getLastPathSegment();
		        updateCount = db.update(TABLE_CALLS, values, COL_UUID + " = ?", new String[]{callUuid});
		        getContext().getContentResolver().notifyChange(CONTENT_URI_CALLS, null);
		        break;
		    default:
		        throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		
		return updateCount;
	}

	/**
	 * Opens Coconut.db and decides between onCreate for a new file and onUpgrade or onDowngrade
	 * for one stored at another version.
	 */
	private static class DatabaseHandler extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 8;
		private static final String DATABASE_NAME = "Coconut.db";
		
		/**
		 * Run as the final statement of the 6 to 7 migration.
		 */
		private static final String DATABASE_UPDATE_6_TO_7_F = "DROP TABLE pins;";
		//add media
		private static final String DATABASE_UPDATE_7_TO_8 = "ALTER TABLE calls ADD COLUMN media integer DEFAULT 1;";
		
		private DatabaseHandler(Context context) {
			// A null factory makes SQLite use its default cursors.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// A fresh install is created directly in the version 8 layout, so none of the
			// onUpgrade steps run for it.
			createTables(db);
		}
		private void createTables(SQLiteDatabase db){
			// Qualified because a plain Number would resolve to java.lang.Number.
			com.evbevik.entities.Number.create(db);
			Chat.create(db);
			Message.create(db);
			CocoContact.create(db);
			PacketToDeliver.create(db);
			CocoCall.create(db);
		}
		private void dropTables(SQLiteDatabase db) throws SQLException{
				// No IF EXISTS, so a missing table throws SQLException and stops the remaining
				// drops.
				db.execSQL("DROP TABLE numbers");
				db.execSQL("DROP TABLE chats");
				db.execSQL("DROP TABLE messages");
				db.execSQL("DROP TABLE contacts");
				db.execSQL("DROP TABLE packets_to_deliver");
				db.execSQL("DROP TABLE calls");
		}
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Overriding this with a log-only body keeps SQLiteOpenHelper from throwing on an
			// older app opening a newer database; the schema is left as it is.
			Log.d(TAG, "Downgrading from version " + oldVersion + " to version " + newVersion);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// SQLiteOpenHelper runs this inside one transaction, so a failing statement rolls back
			// every step and leaves the stored version unchanged.
			Log.d(TAG, "Upgrading from version " + oldVersion + " to version " + newVersion);
			
			// The guards are cumulative: a version 5 database runs the steps for versions below 6,
			// 7 and 8, while a version 2 database runs all of them in order.
			if (oldVersion < 3) {
				final String DATABASE_UPDATE_2_TO_3_A = "ALTER TABLE numbers ADD COLUMN "+COL_AVATAR_SYNCD+" integer;";
				db.execSQL(DATABASE_UPDATE_2_TO_3_A);
				final String DATABASE_UPDATE_2_TO_3_B = "ALTER TABLE contacts ADD COLUMN "+COL_AVATAR_SYNCD+" integer;";
				db.execSQL(DATABASE_UPDATE_2_TO_3_B);
			}
			if (oldVersion < 4) {
				final String DATABASE_UPDATE_3_TO_4 = "ALTER TABLE numbers ADD COLUMN "+COL_SOURCE_TYPE+" integer DEFAULT 0;";
				db.execSQL(DATABASE_UPDATE_3_TO_4);
			}
			if (oldVersion < 5) {
				final String DATABASE_UPDATE_4_TO_5 = "ALTER TABLE contacts ADD COLUMN "+COL_SUBSCRIBED+" integer DEFAULT 1;";
				db.execSQL(DATABASE_UPDATE_4_TO_5);
			}
			if (oldVersion < 6) {
				final String DATABASE_UPDATE_5_TO_6 = "ALTER TABLE contacts ADD COLUMN "+COL_BLOCKHASH+" text;";
				db.execSQL(DATABASE_UPDATE_5_TO_6);
			}
			// Each table is rebuilt by creating a backup table, copying rows into it, dropping the
			// old table and renaming the copy, since SQLite's ALTER TABLE cannot change a primary
			// key or column types.
			if (oldVersion < 7){
				//tables are rebuilt with integer ids and AUTOINCREMENT primary keys
				//messages
				final String DATABASE_UPDATE_6_TO_7_A_i = 
						"CREATE TABLE messages_backup(_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, remote_message_id TEXT, chat_id INTEGER, lnum_own INTEGER, lnum_third INTEGER, body TEXT, isown INTEGER, type INTEGER, bubbletype INTEGER, contenttype INTEGER, status INTEGER, timestamp INTEGER);";
					db.execSQL(DATABASE_UPDATE_6_TO_7_A_i);
					// Old column chat_int_id is copied into chat_id and isownmessage into isown;
					// the other columns keep their names and order.
					final String DATABASE_UPDATE_6_TO_7_A_ii =
						"INSERT INTO messages_backup SELECT _id, uuid, remote_message_id, chat_int_id AS chat_id, lnum_own, lnum_third, body, isownmessage as isown, type, bubbletype, contenttype, status, timestamp FROM messages;";
					db.execSQL(DATABASE_UPDATE_6_TO_7_A_ii);
					final String DATABASE_UPDATE_6_TO_7_A_iii = "DROP TABLE messages;";
					db.execSQL(DATABASE_UPDATE_6_TO_7_A_iii);
					final String DATABASE_UPDATE_6_TO_7_A_iv = "ALTER TABLE messages_backup RENAME TO messages;";
					db.execSQL(DATABASE_UPDATE_6_TO_7_A_iv);
				//calls
				final String DATABASE_UPDATE_6_TO_7_B_i = 
						"CREATE TABLE calls_backup(_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, timestamp INTEGER, lnum_own INTEGER, lnum_third INTEGER, lnum_own_id INTEGER, lnum_third_id INTEGER, type INTEGER, length INTEGER);";
					db.execSQL(DATABASE_UPDATE_6_TO_7_B_i);
					// lnum_own_id and lnum_third_id are cast to INTEGER to fit the new column
					// types.
					final String DATABASE_UPDATE_6_TO_7_B_ii =
						"INSERT INTO calls_backup SELECT _id, uuid, timestamp, lnum_own, lnum_third, CAST(lnum_own_id AS INTEGER) AS lnum_own_id, CAST(lnum_third_id AS INTEGER) AS lnum_third_id, type, length FROM calls;";
					db.execSQL(DATABASE_UPDATE_6_TO_7_B_ii);
					final String DATABASE_UPDATE_6_TO_7_B_iii = "DROP TABLE calls;";
					db.execSQL(DATABASE_UPDATE_6_TO_7_B_iii);
					final String DATABASE_UPDATE_6_TO_7_B_iv = "ALTER TABLE calls_backup RENAME TO calls;";
					db.execSQL(DATABASE_UPDATE_6_TO_7_B_iv);
				//update chats with new "attributes"
				final String DATABASE_UPDATE_6_TO_7_C_i =
						"CREATE TABLE chats_backup(_id INTEGER PRIMARY KEY AUTOINCREMENT, lnum_own INTEGER, lnum_own_id INTEGER, lnum_third INTEGER, lnum_third_id INTEGER, snum_own TEXT, snum_third TEXT, muc_title TEXT, nick TEXT, timestamp INTEGER, notify INTEGER, type INTEGER, isactive INTEGER, unread_messages INTEGER, text_last_message TEXT, total_messages INTEGER, attributes TEXT);";
				db.execSQL(DATABASE_UPDATE_6_TO_7_C_i);
				//chats of type 4 keep their ids and attributes
				final String DATABASE_UPDATE_6_TO_7_C_ii =
						"INSERT INTO chats_backup SELECT int_id AS _id, lnum_own, CAST(lnum_own_id AS INTEGER) AS lnum_own_id, lnum_third, CAST(lnum_third_id AS INTEGER) AS lnum_third_id, snum_own, snum_third, muc_title, nick, timestamp, notify, type, isactive, unread_messages, text_last_message, total_messages, attributes FROM chats WHERE type = 4;";
				db.execSQL(DATABASE_UPDATE_6_TO_7_C_ii);
				//all other chats get new ids
				final String DATABASE_UPDATE_6_TO_7_C_iii =
						"INSERT INTO chats_backup SELECT null AS _id, lnum_own, CAST(lnum_own_id AS INTEGER) AS lnum_own_id, lnum_third, null AS lnum_third_id, snum_own, snum_third, muc_title, nick, timestamp, notify, type, isactive, unread_messages, text_last_message, total_messages, null AS attributes FROM chats WHERE type != 4;";
				// Passing null as _id lets AUTOINCREMENT assign fresh ids; lnum_third_id and
				// attributes are also reset to null for these rows.
				db.execSQL(DATABASE_UPDATE_6_TO_7_C_iii);
				
				final String DATABASE_UPDATE_6_TO_7_C_iv = "DROP TABLE chats;";
				db.execSQL(DATABASE_UPDATE_6_TO_7_C_iv);
				final String DATABASE_UPDATE_6_TO_7_C_v = "ALTER TABLE chats_backup RENAME TO chats;";
				db.execSQL(DATABASE_UPDATE_6_TO_7_C_v);
				//contacts
				final String DATABASE_UPDATE_6_TO_7_D_i =
						"CREATE TABLE contacts_backup(_id INTEGER PRIMARY KEY AUTOINCREMENT, associated_number_id INTEGER, lnum INTEGER, snum TEXT, firstname TEXT, lastname TEXT, timestamp INTEGER, isactive INTEGER, issilent INTEGER, avatar_syncd INTEGER, hasavatar INTEGER, subscribed INTEGER, block_hash TEXT);";
				db.execSQL(DATABASE_UPDATE_6_TO_7_D_i);
				//old contacts are keyed by sid; empty associated number ids become null
				final String DATABASE_UPDATE_6_TO_7_D_ii = 
						"INSERT INTO contacts_backup SELECT CAST(sid AS INTEGER) AS _id, case associated_number_id WHEN null THEN null WHEN '' THEN null ELSE CAST(associated_number_id AS INTEGER) END AS associated_number_id, lnum, snum, firstname, lastname, timestamp, isactive, issilent, avatar_syncd, hasavatar, subscribed, block_hash FROM contacts;";
				db.execSQL(DATABASE_UPDATE_6_TO_7_D_ii);
				final String DATABASE_UPDATE_6_TO_7_D_iii = "DROP TABLE contacts;";
				db.execSQL(DATABASE_UPDATE_6_TO_7_D_iii);
				final String DATABASE_UPDATE_6_TO_7_D_iv = "ALTER TABLE contacts_backup RENAME TO contacts;";
				db.execSQL(DATABASE_UPDATE_6_TO_7_D_iv);
				//numbers
				final String DATABASE_UPDATE_6_TO_7_E_i = 
						"CREATE TABLE numbers_backup(_id INTEGER PRIMARY KEY AUTOINCREMENT, lnum INTEGER, snum TEXT, source_type INTEGER, category TEXT, nick TEXT, isactive INTEGER, modehide INTEGER, timestamp INTEGER, codeword TEXT, confirm_messages INTEGER, notify INTEGER, broadcast_presence INTEGER, privacy INTEGER, deactivation_sync INTEGER, total_messages INTEGER, accept_media INTEGER, hasavatar INTEGER, avatar_syncd INTEGER, subscribers INTEGER);";
					db.execSQL(DATABASE_UPDATE_6_TO_7_E_i);
					// The old sid column becomes the integer _id, so existing number ids are kept.
					final String DATABASE_UPDATE_6_TO_7_E_ii =
						"INSERT INTO numbers_backup SELECT CAST(sid AS INTEGER) AS _id, lnum, snum, source_type, category, nick, isactive, modehide, timestamp, codeword, confirm_messages, notify, broadcast_presence, privacy, deactivation_sync, total_messages, accept_media, hasavatar, avatar_syncd, subscribers FROM numbers;";
					db.execSQL(DATABASE_UPDATE_6_TO_7_E_ii);
					final String DATABASE_UPDATE_6_TO_7_E_iii = "DROP TABLE numbers;";
					db.execSQL(DATABASE_UPDATE_6_TO_7_E_iii);
					final String DATABASE_UPDATE_6_TO_7_E_iv = "ALTER TABLE numbers_backup RENAME TO numbers;";
					db.execSQL(DATABASE_UPDATE_6_TO_7_E_iv);
					// The pins table is removed last, after every other table has been rebuilt.
					db.execSQL(DATABASE_UPDATE_6_TO_7_F);
			}
			// While DATABASE_VERSION is 8 this equals oldVersion < 8, so the step runs once for
			// every database older than 8.
			if (oldVersion < DATABASE_VERSION){
				// Existing call rows receive the default 1 in the new media column.
				db.execSQL(DATABASE_UPDATE_7_TO_8);
			}
		}
	}
}
