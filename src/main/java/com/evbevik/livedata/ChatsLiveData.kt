package com.evbevik.livedata

import android.content.Context
import com.evbevik.persistence.DataProvider

class ChatsLiveData(context: Context) : CursorLiveData(context) {
    init {
        uri = DataProvider.CONTENT_URI_CHATS
        selection = "type = ? "
        selectionArgs = arrayOf(4.toString())
        sortOrder = "timestamp DESC"
    }
}
