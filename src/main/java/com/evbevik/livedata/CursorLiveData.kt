/*
 * Runs a ContentResolver query on a background AsyncTask and publishes the Cursor as LiveData;
 * subclasses set uri and the query parts before activation. The query starts when an observer
 * arrives, reruns when the cursor's ContentObserver fires or reloadData is called, and each
 * delivered cursor closes the one it replaces. A CancellationSignal is shared between the
 * background query and onInactive under a lock on this object.
 */
package com.evbevik.livedata

import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.AsyncTask
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import java.lang.ref.WeakReference

abstract class CursorLiveData(val context: Context) : LiveData<Cursor>() {

    var uri: Uri? = null
    var projection: Array<String>? = null
    var selection: String? = null
    var selectionArgs: Array<String>? = null
    var sortOrder: String? = null

    /**
     * One observer instance is registered on every cursor this class delivers.
     */
    private var contentObserver: ContentObserver = MyContentObserver()

    /**
     * Non-null only while a query is running.
     */
    private var cancellationSignal: CancellationSignal? = null

    override fun onActive() {
        // Does nothing if an open cursor is already held, so becoming active again doesn't
        // requery.
        loadData(false)
    }

    override fun onInactive() {
        // A cancelled query throws inside the task, is swallowed there, and delivers no cursor.
        synchronized(this) {
            if (cancellationSignal != null) {
                cancellationSignal!!.cancel()
            }
        }
    }

    inner class MyContentObserver : ContentObserver(Handler(Looper.getMainLooper())) {

        override fun deliverSelfNotifications(): Boolean {
            // Makes the observer also fire for change notifications this app issues itself.
            return true
        }

        override fun onChange(selfChange: Boolean) {
            loadData(true)
        }
    }

    fun reloadData() {
        if (cancellationSignal != null) {
            cancellationSignal!!.cancel()
        }
        loadData(true)
    }

    private fun loadData(forceQuery: Boolean) {
        // For example, onActive with an open cursor returns here, while a content change always
        // queries.
        if (!forceQuery && value != null && !value!!.isClosed) {
            return
        }
        MyAsyncTask(this).execute()
    }

    override fun setValue(newCursor: Cursor) {
        // Closing the old cursor means observers must not keep using a cursor after a newer one
        // arrives.
        if (value != null) {
            value!!.close()
        }
        super.setValue(newCursor)
    }

    private class MyAsyncTask(reference: CursorLiveData) : AsyncTask<Void, Void, Cursor>() {

        /**
         * A weak reference lets a pending task run without keeping the LiveData alive; if it is
         * collected, the task does nothing.
         */
        private val liveDataReference: WeakReference<CursorLiveData> = WeakReference(reference)

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: Void?): Cursor? {
            val data = liveDataReference.get() ?: return null
            var cursor: Cursor? = null
            try {
                synchronized(data) {
                    data.cancellationSignal = CancellationSignal()
                }

                try {
                    // uri must be set before the first query, or the !! throws and the query
                    // silently yields nothing.
                    cursor = data.context.contentResolver.query(data.uri!!, data.projection, data.selection, data.selectionArgs, data.sortOrder, data.cancellationSignal)
                    if (cursor != null) {
                        try {
                            // reload whenever the queried data changes
                            cursor.registerContentObserver(data.contentObserver)
                        } catch (ex: RuntimeException) {
                            // Closed before rethrowing, so a cursor that can't be observed doesn't
                            // leak.
                            cursor.close()
                            throw ex
                        }

                    }
                } finally {
                    synchronized(data) {
                        data.cancellationSignal = null
                    }
                }
            } catch (e: Exception) {
                data.hasActiveObservers()
                // Any failure, cancellation included, ends as null, which onPostExecute ignores.
                return null
            }

            return cursor
        }

        override fun onPostExecute(result: Cursor?) {
            super.onPostExecute(result)
            val data = liveDataReference.get() ?: return
            // A null result leaves the current cursor and observers untouched.
            if (result != null) {
                data.setValue(result)
            }
        }
    }
}
