/*
 * Queries only chats whose type equals Chat.TYPE_CHAT, bound through the placeholder, newest
 * timestamp first.
 */
package com.evbevik.livedata

import android.content.Context
import com.evbevik.entities.Chat
import com.evbevik.persistence.DataProvider

class ChatsLiveData(context: Context) : CursorLiveData(context) {
    init {
        uri = DataProvider.CONTENT_URI_CHATS
        selection = "type = ? "
        selectionArgs = arrayOf(Chat.TYPE_CHAT.toString())
        sortOrder = "timestamp DESC"
    }
}
