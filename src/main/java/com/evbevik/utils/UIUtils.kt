/*
 * Small UI helpers: one hides every item of a menu, and the other closes the soft keyboard for a
 * window, doing nothing when the context is null.
 */
package com.evbevik.utils

import android.content.Context
import android.os.IBinder
import android.view.Menu
import android.view.inputmethod.InputMethodManager

class UIUtils {

    companion object {

        fun hideMenuItems(menu: Menu) {
            for (i in 0 until menu.size()) {
                menu.getItem(i).isVisible = false
            }
        }

        fun hideKeyboard(context: Context?, windowToken: IBinder?) {
            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.hideSoftInputFromWindow(windowToken, 0)
        }
    }
}
