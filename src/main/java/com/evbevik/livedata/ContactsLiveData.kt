/*
 * Lists contacts whose issilent is 0 and whose block_hash is null, ordered by last name then first
 * name.
 */
package com.evbevik.livedata

import android.content.Context
import com.evbevik.persistence.DataProvider

class ContactsLiveData(context: Context) : CursorLiveData(context) {
    init {
        uri = DataProvider.CONTENT_URI_CONTACTS
        selection = "issilent = ?  AND block_hash IS NULL "
        selectionArgs = arrayOf("0")
        sortOrder = "lastname ASC, firstname ASC"
    }
}
