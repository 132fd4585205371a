/*
 * Shares an invitation message as plain text through the system app chooser. The number lnum is
 * passed through lnum_to_snum and then Number.hyphenStyle. The resulting string appears in the
 * message both as plain text and as the last path segment of the contact link.
 */
package com.evbevik.utils

import android.app.Activity
import android.content.Intent
import com.evbevik.entities.Number

class ShareUtils {
    companion object {
        fun startShareNumberIntent(activity: Activity, lnum: Long) {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, shortMsg(lnum))
                putExtra(Intent.EXTRA_SUBJECT, "Check out Coconut-Messenger!")
            }
            activity.startActivity(Intent.createChooser(intent, "Choose app to send invitation"))
        }
        private fun shortMsg(lnum: Long): String {
            val snumStyle = Number.hyphenStyle(
                lnum_to_snum(
                    lnum
                )
            )
            val contactLink = "https://invite.example/do/$snumStyle"
            return "Hi, contact me through my evbevik: $snumStyle. $contactLink. Use the Coconut-Messenger. Here is the download-link: https://invite.example"
        }
    }
}
