/*
 * Loads call rows newest first; unless CalllistFragment.loadAll is set at construction, the sort
 * string appends a LIMIT of FIRST_LOAD_SIZE rows.
 */
package com.evbevik.livedata

import android.content.Context
import com.evbevik.persistence.DataProvider
import com.evbevik.ui.CalllistFragment

class CallsLiveData(context: Context) : CursorLiveData(context) {
    init {
        uri = DataProvider.CONTENT_URI_CALLS
        selection = null
        selectionArgs = null
        sortOrder = "timestamp DESC" +
                if (CalllistFragment.loadAll) "" else (" LIMIT " + CalllistFragment.FIRST_LOAD_SIZE)
    }
}
