/*
 * Queries one chat's messages in ascending timestamp order, passing the chat id and a batch size
 * as selection arguments.
 */
package com.evbevik.livedata

import android.content.Context
import android.net.Uri
import com.evbevik.persistence.DataProvider

class MessagesLiveData(context: Context, val chatId: Int, messageBatchSize: Int) : CursorLiveData(context) {

    init {
        uri = Uri.parse(DataProvider.CONTENT_URI_ASCENDING.toString() + "/messages")
        selection = "chat_id"
        selectionArgs = arrayOf(chatId.toString(), messageBatchSize.toString())
        sortOrder = "timestamp ASC"
    }

    fun setNumberOfMessagesToShow(size: Int) {
        // Only replaces the arguments; the new size applies from the next query, such as
        // reloadData.
        selectionArgs = arrayOf(chatId.toString(), size.toString())
    }
}
