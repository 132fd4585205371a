/*
 * Queries every chat row unfiltered, grouped by lnum_own_id ascending, newest timestamp first
 * within each group.
 */
package com.evbevik.livedata

import android.content.Context
import com.evbevik.persistence.DataProvider

class ChatsAndNumbersLiveData(context: Context) : CursorLiveData(context) {
    init {
        uri = DataProvider.CONTENT_URI_CHATS
        selection = null
        selectionArgs = null
        sortOrder = "lnum_own_id ASC, timestamp DESC"
    }
}
