package com.evbevik.entities

import android.content.res.Resources
import com.evbevik.R

/**
 * Some system chat messages are displayed by the client. This is where the text for these messages is generated.
 */
class SystemMessages {
    companion object {

        fun textForType(type: Int, resources: Resources): String? {
            when (type) {
                Chat.Type.SESSION_SECURED_110 -> return resources.getString(R.string.session_secured)
                Chat.Type.REMOTE_IDENTITY_CHANGED_111 -> return resources.getString(R.string.remote_identity_changed)

                else -> return null
            }
        }
    }
}
