/*
 * Handles a dialog button press by having the registration service unblock the given contact and
 * send a notification, using the chat fragment's MainActivity.
 */
package com.evbevik.ui

import android.content.DialogInterface
import com.evbevik.entities.CocoContact

class UnblockContactListener(private val contact: CocoContact, private val chatFragment: ChatFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        chatFragment.mainActivity!!.xmppConnectionService!!.registrationService.unblockAndNotify(
            chatFragment.mainActivity!!,
            contact
        )
    }
}
