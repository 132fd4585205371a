/*
 * Lazily builds one CursorLiveData per ViewModel through the subclass factory and closes its
 * current cursor when the ViewModel is cleared.
 */
package com.evbevik.livedata

import android.app.Application
import androidx.lifecycle.AndroidViewModel

abstract class CursorViewModel<T : CursorLiveData>(app: Application) : AndroidViewModel(app) {

    val cursorLiveData: T by lazy {
        createCursorLiveData(app)
    }

    protected abstract fun createCursorLiveData(app: Application): T

    override fun onCleared() {
        if (cursorLiveData.value != null) {
            cursorLiveData.value!!.close()
        }
    }
}
