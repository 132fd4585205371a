/*
 * Holds in-memory copies of numbers, contacts and chats read through the content provider, in
 * static tables shared by every caller. init loads only tables not yet loaded, while reinit
 * reloads all three; one of them must run with a Context before any lookup, since the tables start
 * null. Active numbers and contacts are also indexed by number value, and message events update
 * counters on the cached chat and number objects in place.
 */
package com.evbevik.persistence;

import android.content.Context;
import android.database.Cursor;

import com.evbevik.entities.Chat;
import com.evbevik.entities.CocoContact;
import com.evbevik.entities.Message;
import com.evbevik.entities.Number;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class Cache {

	private static final String TAG = "Cache";
	
	/**
	 * All cached data lives in static fields, so the singleton itself holds no state.
	 */
	public volatile static Cache instance = null;

	public Cache() {

	}

	/**
	 * Chats of the chat and group-chat types only, keyed by chat id.
	 */
	static private Hashtable<Integer,Chat> chats_cache;
	
	/**
	 * Keyed by number value and holding only contacts marked active; it shares the same objects as
	 * contacts_cache.
	 */
	static private Hashtable<Long,CocoContact> active_contacts_cache;
	static private Hashtable<Integer,CocoContact> contacts_cache;
	/**
	 * All numbers by database id; active_numbers_cache holds just the active ones, keyed by number
	 * value.
	 */
	static private Hashtable<Integer, Number> numbers_cache;
	static private Hashtable<Long, Number> active_numbers_cache;
	
	public static Cache getInstance() {
		if (instance == null ) {
			instance = new Cache();
		}
		return instance;
	}

	/**
	 * Set by init or reinit and used by every load method to reach the content resolver.
	 */
	static private Context context;

	public static void init( Context ctx ) { 
		
		context = ctx;
		
		// Each table is loaded only while null, so a second init keeps existing data and only
		// replaces the stored Context.
		if (numbers_cache == null) {
			
			loadNumbers();
		}
		
		if (chats_cache == null) {
			
			loadChats();
		}

		if(contacts_cache == null) {
			
			loadContacts();
			
		}


	}
	
	public static void reinit(Context ctx){
		context = ctx;
		loadNumbers();
		loadChats();
		loadContacts();
	}

	public static int numberCount(){
		return numbers_cache.size();
	}
	
	public static int contactCount(){
		return contacts_cache.size();
	}

	public static boolean hasNumber(int id){

		if(numbers_cache.containsKey(id))
			return true;

		return false;

	}
	
	public static boolean hasActiveNumber(long lNum){
		if(active_numbers_cache.containsKey(lNum)) return true;
		return false;
	}

	public static boolean hasChat(Integer chat_id){

		if(chats_cache.containsKey(chat_id))
			return true;
		return false;

	}

	/**
	 * Linear scan over all chats: true only when a chat's third-party number equals lNumThird and
	 * that number is also an active contact; with a chat for 555 but no active contact 555 it
	 * returns false.
	 */
	public static boolean hasActiveChatWith(long lNumThird){

		Enumeration<Chat> enumerator = chats_cache.elements();


		while(enumerator.hasMoreElements()){

			Chat chat = enumerator.nextElement();

			if(chat.getLNumThird() == lNumThird)
				if(active_contacts_cache.containsKey(chat.getLNumThird()))
				   return true;

		}

		return false;
	}

	public static boolean hasContact(int id){

		if(contacts_cache.containsKey(id))
			return true;
		return false;

	}

	public static boolean hasActiveContact(long lNum){
		if(active_contacts_cache.containsKey(lNum)) return true;
		return false;
	}
	
	public static Number getNumber(Integer id){

		if( id == null ) return null;

		return numbers_cache.get(id);

	}
	
	
	public static Number getActiveNumber(long lNum){
		return active_numbers_cache.get(lNum);
	}
	
	public static ArrayList<Long> getActiveNumbers(){
		
		// Builds a new list of the keys, so callers may modify it without touching the cache.
		ArrayList<Long> activeNumbers = new ArrayList<Long>();
		
		for(long l : active_numbers_cache.keySet()){
			activeNumbers.add(Long.valueOf(l));
		}
		
		return activeNumbers;
		
	}
	
	public static ArrayList<Long> getVisibleActiveNumbers(Context c){
		
		
		
		boolean hide = c.getSharedPreferences("com.evbevik", Context.MODE_PRIVATE)
	            .getBoolean("hide",  false);
		
		
		ArrayList<Long> activeNumbers = getActiveNumbers();
		
		ArrayList<Long> blackList = new ArrayList<Long>();
		
		for(Long aln : activeNumbers){
			
			long ln = aln.longValue();
			
			// mode 3 is always hidden, mode 1 only when the "hide" preference is set
			if(getActiveNumber(ln).getModeHide() == Number.MODE_HIDABLE_PASSWORD_HIDDEN || (hide && getActiveNumber(ln).getModeHide() == Number.MODE_HIDABLE_NOPASSWORD) ){
				blackList.add(aln);
			}
				
			
		}
		
		// Removal happens after the loop so the list is not altered while it is being iterated.
		activeNumbers.removeAll(blackList);
		
		return activeNumbers;
		
	}
	
	public static Enumeration<Number> getAllNumbers(){
		return  numbers_cache.elements();
	}

	public static Enumeration<CocoContact> getAllContacts(){
		return  contacts_cache.elements();
	}
	
	public static Enumeration<CocoContact>  getActiveContacts(){
		return active_contacts_cache.elements();
	}

	public static Chat getChat(int id){
		return chats_cache.get(id);
	}

	/**
	 * Both ids must be cached before the scan; the first chat matching owner-number id and
	 * third-party contact id is returned, otherwise null.
	 */
	public static Chat getChat(int lNumOwnId, int lNumThirdId){
		
		Number number = numbers_cache.get(lNumOwnId);
		CocoContact contact = contacts_cache.get(lNumThirdId);

		if( number == null ) return null;
		if( contact == null ) return null;

		Enumeration<Chat> values = chats_cache.elements();

		while( values.hasMoreElements() ){

			Chat chat = values.nextElement();

			if( chat.getLNumOwnId() == lNumOwnId )
				if( chat.getLNumThirdId() == lNumThirdId ){

					return chat;

				}

		}

		return null;
	}

	public static CocoContact getContact(Integer id){

		if( id == null ) return null;
		return contacts_cache.get(id);

	}
	
	public static CocoContact getActiveContact(long lNum){
		return active_contacts_cache.get(Long.valueOf(lNum));
	}

	/**
	 * Linear scan; if several contacts share a block hash, which one is returned depends on table
	 * enumeration order.
	 */
	public static CocoContact getContactByBlockHash(String blockHash){
		if(blockHash == null)
			return null;
		Enumeration<CocoContact> values = contacts_cache.elements();
		while(values.hasMoreElements()){
			CocoContact aContact = values.nextElement();
			if( blockHash.equals(aContact.getBlockHash())){
				return aContact;
			}
		}

		return null;
	}

	/**
	 * Both tables are built in local variables and assigned only after the cursor is fully read,
	 * so readers see either the old tables or the complete new ones. Inactive numbers go only into
	 * numbers_cache.
	 */
	static void loadNumbers(){

		Hashtable<Integer,Number> local_numbers_cache = new Hashtable<Integer,Number>();
		Hashtable<Long,Number> local_active_numbers_cache = new Hashtable<Long,Number>();
		
		
		Cursor cur = context.getContentResolver().query(
				DataProvider.CONTENT_URI_NUMBERS,
				null,
				null,
				null,
				null
				);

		if( cur.moveToFirst() ){

			do{

				Number aNumber = Number.fromCursor(cur);

				local_numbers_cache.put(aNumber.getId(), aNumber);
				
				if(aNumber.isActive())
					local_active_numbers_cache.put(aNumber.getLNum(), aNumber);

				
			}while(cur.moveToNext());

		}

		numbers_cache = local_numbers_cache;
		active_numbers_cache = local_active_numbers_cache;
		
		cur.close();

	}

	static void loadChats(){

		Hashtable<Integer,Chat> local_chats_cache = new Hashtable<Integer,Chat>();

		// The selection keeps only chat and group-chat rows; other chat types, such as number
		// chats, never enter the cache.
		Cursor cur = context.getContentResolver().query(
				DataProvider.CONTENT_URI_CHATS,
				null,
				"type =? OR type =? ",
				new String[]{String.valueOf(Chat.TYPE_CHAT),String.valueOf(Chat.TYPE_GROUPCHAT)},
				null
				);

		if( cur.moveToFirst() ){

			do{

				Chat aChat = Chat.fromCursor(cur);
				if(aChat.getType() ==  Chat.TYPE_CHAT || aChat.getType() == Chat.TYPE_GROUPCHAT){
					local_chats_cache.put(aChat.getId(), aChat);
				}

			}while(cur.moveToNext());

		}

		chats_cache = local_chats_cache;
		
		cur.close();

	}

	static void loadContacts(){

		Hashtable<Integer,CocoContact> local_contacts_cache = new Hashtable<Integer,CocoContact>();
		Hashtable<Long,CocoContact> local_active_contacts_cache = new Hashtable<Long,CocoContact>();

		Cursor cur = context.getContentResolver().query(
				DataProvider.CONTENT_URI_CONTACTS,
				null,
				null,
				null,
				null
				);

		if( cur.moveToFirst() ){

			do{

				CocoContact aContact = CocoContact.fromCursor(cur);

				local_contacts_cache.put(aContact.getId(), aContact);
				
				if(aContact.isActive()){
					local_active_contacts_cache.put(aContact.getLNum(), aContact);
				}

			}while(cur.moveToNext());

		}

		contacts_cache = local_contacts_cache;
		active_contacts_cache = local_active_contacts_cache;
		
		cur.close();

	}

	public static void onMessageSend(Message m){

		// Counters change only when both the chat and the sending number are cached as active;
		// otherwise the cache is left untouched.
		Chat aChat = getChat(m.getChatId());
		Number aNumber = getActiveNumber(m.getLNumOwn());

		if(aChat != null && aNumber != null){

			aNumber.incrementTotalMessages();
			aChat.incrementTotalMessages();
			aChat.setTimeStamp(m.getTimeStamp());
		}

	}

	
	public static void onMessageDelete(Message m){

		// Decrements the cached count before DataBaseUtils.deleteMessage writes that same count
		// back to the chat row.
		Chat aChat = getChat(m.getChatId());

		aChat.decrementTotalMessages();


	}

	
	public static void onMessageReceived(Message m){

		// Same as sending, but the message is also counted as unread.
		Chat aChat = getChat(m.getChatId());
		Number aNumber = getActiveNumber(m.getLNumOwn());

		if(aChat != null && aNumber != null){

			aNumber.incrementTotalMessages();
			aChat.incrementTotalMessages();
			aChat.incrementUnreadMessages();
			aChat.setTimeStamp(m.getTimeStamp());
		}


	}
	
	/**
	 * Scans every chat row, including uncached types, and for each number-type chat whose id has
	 * no cached number, deletes that id's chats, messages, files and number row. Number(0) only
	 * carries the id, since the deletion reads nothing but getId; numbers_cache must be loaded
	 * first.
	 */
	public static void cleanDataBase(Context context , FileBackend fileBackend){
		
		Cursor cur = context.getContentResolver().query(
				DataProvider.CONTENT_URI_CHATS,
				null,
				null,
				null,
				null
				);
		
		if( cur.moveToFirst() ){

			do{

				Chat aChat = Chat.fromCursor(cur);

				if(aChat.getType() == Chat.TYPE_NUMBER && getNumber(aChat.getId()) == null ){
					
					Number n = new Number(0);
					n.setId(aChat.getId());
					DataBaseUtils.deleteNumberChatsMessagesAndFiles(context, fileBackend , n);
		
				}
					

			}while(cur.moveToNext());

		}
		
		
		cur.close();
		
	}
	
	public static Object getNumberInfo(int id , String key){
		
		
		// Only "associatedContactsTotal" is recognised, counting non-silent contacts linked to id;
		// three linked contacts with one silent give 2. Any other key returns null.
		if(key.equals("associatedContactsTotal")){
			
			int length = 0;
			
			for(Map.Entry<Integer, CocoContact> anEntry : contacts_cache.entrySet()){
				
				if(!anEntry.getValue().isSilent())
					if(anEntry.getValue().getAssociatedNumberId() != null){
						if(anEntry.getValue().getAssociatedNumberId().intValue() == id)
							length++;
					}	
			}
			
			return Integer.valueOf(length);
			
		}
		
		
		return null;
		
	}
	
	

}
