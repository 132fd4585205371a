package com.evbevik.utils

import android.content.Context
import android.content.Intent

class BadgeUtils {

    companion object {

        /**
         * Asks the launcher to show count on the app's icon (0 clears it), by the badge broadcast
         * that launchers with counters listen for.
         */
        fun setBadge(context: Context, count: Int) {
            // Without a launchable activity there is no class name to put in the broadcast, so
            // nothing is sent.
            val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)?.component ?: return
            val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
            intent.putExtra("badge_count", count)
            intent.putExtra("badge_count_package_name", context.packageName)
            intent.putExtra("badge_count_class_name", launcher.className)
            context.sendBroadcast(intent)
        }
    }
}
