/*
 * Deletes rows through the content provider along with their files: a number with its chats, a
 * chat with its messages, a single message or a call. Deleting a message also refreshes the owning
 * chat's total, timestamp and preview from the newest remaining message, taking the total from
 * Cache, whose count is decremented first. File removal goes through FileBackend.
 */
package com.evbevik.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evbevik.R;
import com.evbevik.entities.Chat;
import com.evbevik.entities.Message;
import com.evbevik.entities.Number;

public class DataBaseUtils {
	

	private static final String TAG = "DataBaseUtils";
	
	
	/**
	 * Each chat or group chat owned by the number has its messages and files removed first. Then
	 * every chat row with that owner id, of any type, goes in one delete, and finally the number
	 * row; the number must have a non-null id.
	 */
	public static void deleteNumberChatsMessagesAndFiles(Context context , FileBackend fileBackend, Number number){

		if( ( number == null ) || ( context == null ) ) return; 

		Cursor chatsNumber = context.getContentResolver().query(
				DataProvider.CONTENT_URI_CHATS,
				null,
				"lnum_own_id =? ",
				new String[]{number.getId().toString()},
				null
				);

		if( chatsNumber.moveToFirst() ){

			do{

				Chat aChat = Chat.fromCursor(chatsNumber);

				// Both types go through the same per-chat deletion.
				if(aChat.getType()==Chat.TYPE_CHAT)
					deleteChatMessagesAndFiles(context, fileBackend , aChat);
				else if(aChat.getType()==Chat.TYPE_GROUPCHAT)
					deleteChatMessagesAndFiles( context, fileBackend , aChat);

			}while( chatsNumber.moveToNext());

		}

		chatsNumber.close();
		
		context.getContentResolver().delete(
				DataProvider.CONTENT_URI_CHATS,
				"lnum_own_id =? ",
				new String[]{number.getId().toString()}
				);

		context.getContentResolver().delete(
				DataProvider.CONTENT_URI_NUMBERS,
				"_id =? ",
				new String[]{number.getId().toString()}
				);

	}



	/**
	 * Messages go before the chat row, and the chat's files are removed last through FileBackend.
	 */
	public static void deleteChatMessagesAndFiles( Context context, FileBackend fileBackend , Chat aChat ){

		if(aChat == null) return;

		context.getContentResolver().delete(
				DataProvider.CONTENT_URI_MESSAGES,
				"chat_id =? ",
				new String[]{String.valueOf(aChat.getId())}
				);

		context.getContentResolver().delete(
				DataProvider.CONTENT_URI_CHATS,
				"_id =? ",
				new String[]{String.valueOf(aChat.getId())}
				);

		fileBackend.removeFiles(aChat);

	}

	public static void deleteMessage( Context context, FileBackend fileBackend , String uuid ){

		Message m;

		// The message is read before deletion so its chat id and content type stay available
		// afterwards; an unknown uuid returns with nothing changed.
		Cursor cr =  context.getContentResolver().query(
				DataProvider.CONTENT_URI_MESSAGES,
				null,
				"uuid=?",
				new String[]{uuid},
				null
				);

		if( cr.moveToFirst() ){

			m = Message.fromCursor( cr );

		} else {

			// cursor is empty no file will be deleted
			cr.close();
			return;

		}
		
		// Must precede the total written below, which reads the cached count.
		Cache.onMessageDelete(m);
		
		cr.close();


		context.getContentResolver().delete(
				DataProvider.CONTENT_URI_MESSAGES,
				"uuid =? ",
				new String[]{uuid}
				);

		// atualiza a entidade chat que essa mensagem pertence...

		Cursor chatMessages = context.getContentResolver().query(
				DataProvider.CONTENT_URI_MESSAGES,
				null,
				"chat_id = ?",
				new String[]{String.valueOf(m.getChatId())},
				"timestamp DESC limit 1"
				);

		// The sort with limit 1 yields only the newest remaining message; if one exists, the chat
		// row gets its timestamp, a preview and the cached total.
		if( chatMessages.moveToFirst() ){

			Message lastMessage = Message.fromCursor(chatMessages);

			ContentValues cv = new ContentValues();
			cv.put("total_messages" , Long.valueOf(Cache.getChat(lastMessage.getChatId()).getTotalMessages()));
			cv.put("timestamp" , lastMessage.getTimeStamp());
			cv.put("text_last_message" ,getReadableLastMessage(context,lastMessage)
					);

			context.getContentResolver().update(
					Uri.parse(DataProvider.CONTENT_URI_CHATS+"/"+lastMessage.getChatId()),
					cv,
					null,
					null
					);

		} else{

			// atualiza entidade chat para mostrar vazio...

			ContentValues cv = new ContentValues();
			// With no messages left the chat shows as empty: zero total, empty preview and zero
			// timestamp.
			cv.put("total_messages" , 0);
			cv.put("text_last_message" ,"");
			cv.put("timestamp" ,0);

			context.getContentResolver().update(
					Uri.parse(DataProvider.CONTENT_URI_CHATS+"/"+m.getChatId()),
					cv,
					null,
					null
					);

		}

		chatMessages.close();	

		// Only image messages have files removed here.
		if(m.getContentType() ==  Message.TYPE_IMAGE){

			fileBackend.removeFiles(m);

		}
	}

	
	public static void deleteCall( Context context, FileBackend fileBackend , String uuid ){

		context.getContentResolver().delete(
				DataProvider.CONTENT_URI_CALLS,
				"uuid =? ",
				new String[]{uuid}
				);
	}
	

	/**
	 * Text is cut to its first 30 characters before line breaks become spaces and the ends are
	 * trimmed, so " hi\nthere" gives "hi there" and results can be shorter than 30. Images get a
	 * localized label; other types give an empty string.
	 */
	private static String getReadableLastMessage(Context c,Message lastMessage){
		
		String message = "";
		
		if(lastMessage.getContentType() ==  Message.TYPE_TEXT){

			message = ( lastMessage.getBody().length() > 30)? lastMessage.getBody().substring(0, 30) : lastMessage.getBody();
			message = message.replace("\r\n", " ").replace("\n", " ").trim();
			
		}else if (lastMessage.getContentType() == Message.TYPE_IMAGE){
			
			message = c.getString(R.string.chat_picture);
			
		}
		
		return message;
	}

}
