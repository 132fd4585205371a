package com.evbevik.persistence

import androidx.annotation.StringRes

/**
 * A failed image or avatar copy; resId names the message shown to the user.
 */
class ImageCopyException(@StringRes val resId: Int) : Exception()
