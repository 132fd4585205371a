/*
 * Shows a list of numbers and chats whose rows come from two cursor ViewModels, one for chats only
 * and one for numbers plus chats. Each observer wraps the cursor it receives in
 * FilterCursorWrapper and swaps it into the single shared adapter only when the hide and
 * showOnlyChats flags select that cursor. Swiping to refresh flips showOnlyChats, swaps the
 * matching stored cursor and saves the choice to shared preferences. Taps open a number or chat
 * screen through MainActivity, and long taps fill a bundle for a delete dialog. onCreate must run
 * before onCreateView, because it builds the adapter and ViewModels that the view uses.
 */
package com.evbevik.ui

import android.app.Application
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.evbevik.R
import com.evbevik.adapter.FilterCursorWrapper
import com.evbevik.adapter.NumbersAndChatsCursorAdapter
import com.evbevik.entities.Chat
import com.evbevik.livedata.ChatsAndNumbersLiveData
import com.evbevik.livedata.ChatsLiveData
import com.evbevik.livedata.CursorViewModel
import com.evbevik.persistence.DataProvider

class ChatlistFragment : BaseFragment(), AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private var chatsAndNumbersViewModel: ChatsAndNumbersViewModel? = null
    private var chatsViewModel: ChatsViewModel? = null
    private var cursorAdapter: NumbersAndChatsCursorAdapter? = null
    /**
     * numbersAndChats and chats keep the latest data filtered with SHOW_ALL_EXCEPT_PWHIDDEN.
     * visibleNumbersAndChats and visibleChats filter with SHOW_ALL_EXCEPT_HIDDEN and are shown
     * only while hide is set.
     */
    private var numbersAndChats: Cursor? = null
    private var visibleNumbersAndChats: FilterCursorWrapper? = null
    private var chats: Cursor? = null
    private var visibleChats: FilterCursorWrapper? = null

    private var listView: ListView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var rootView: View? = null

    /**
     * Together these two flags pick one of four cursors for the adapter. For example, hide true
     * with showOnlyChats false selects visibleNumbersAndChats.
     */
    private var hide: Boolean = false
    private var showOnlyChats: Boolean = false

    override val TAG: String = "ChatlistFragment"

    /**
     * Nothing is swapped here. The adapter changes only when an observer set up in onCreateView
     * next receives data.
     */
    fun hideOrUnhideHiddenNumbers(hide: Boolean) {
        this.hide = hide
        activity!!.contentResolver.notifyChange(DataProvider.CONTENT_URI_CHATS, null)
    }

    /**
     * These keys are the ones read back in onCreate, where saved state takes priority over shared
     * preferences.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("hide", hide)
        outState.putBoolean("showOnlyChats", showOnlyChats)
        super.onSaveInstanceState(outState)

    }

    /**
     * Clearing the adapter detaches it from the cached list view, which outlives a single
     * attachment.
     */
    override fun onDetach() {
        super.onDetach()
        if (null != listView) {
            listView!!.adapter = null
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
        if (null != savedInstanceState) {
            hide = savedInstanceState.getBoolean("hide")
            showOnlyChats = savedInstanceState.getBoolean("showOnlyChats")
        } else {
            val sharedPreferences = activity!!.getSharedPreferences("com.evbevik",
                    Context.MODE_PRIVATE)
            hide = sharedPreferences.getBoolean("hide", false)
            showOnlyChats = sharedPreferences.getBoolean("showOnlyChats", false)
        }

        // Both providers share this fragment as owner but request different classes, so each
        // yields its own instance. The factory picks the class from its flag, not from modelClass.
        chatsAndNumbersViewModel = ViewModelProvider(this, CustomViewModelFactory(activity!!.application, chatsAndNumbers = true)).get(ChatsAndNumbersViewModel::class.java)
        chatsViewModel = ViewModelProvider(this, CustomViewModelFactory(activity!!.application, chatsAndNumbers = false)).get(ChatsViewModel::class.java)
        // The adapter starts with a null cursor. It gets its first rows only when one of the
        // observers swaps a cursor in.
        cursorAdapter = NumbersAndChatsCursorAdapter(activity as MainActivity, activity, null,
                0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The root view is built once and reused, so the list, its listeners and the adapter are
        // wired only the first time. The typeface below is applied again on every call.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.numbers_and_chats_layout, container, false)
            listView = rootView!!
                    .findViewById<View>(R.id.listview_of_numbers_and_chats) as ListView
            swipeRefreshLayout = rootView!!
                    .findViewById<View>(R.id.swiperefreshlayout) as SwipeRefreshLayout
            swipeRefreshLayout!!.setOnRefreshListener(this)
            listView!!.scrollBarDefaultDelayBeforeFade = 200
            listView!!.scrollBarFadeDuration = 100
            listView!!.adapter = cursorAdapter
            listView!!.onItemClickListener = this
            listView!!.onItemLongClickListener = this
        }
        // A value of "ios" or "emojione" chooses the matching typeface from MainActivity. Any
        // other value, including the default, clears the custom typeface.
        val fontPref = (activity as MainActivity).preferences.getString("font_preference", "default")
        if (fontPref == "ios") {
            cursorAdapter!!.setCustomTypeface((activity as MainActivity).iosTypeface)
        } else if (fontPref == "emojione") {
            cursorAdapter!!.setCustomTypeface((activity as MainActivity).emojiOneTypeface)
        } else {
            cursorAdapter!!.setCustomTypeface(null)
        }
        // Observers are tied to viewLifecycleOwner and registered again on each view creation, so
        // they stop when the view is destroyed.
        chatsViewModel?.cursorLiveData?.observe(viewLifecycleOwner, Observer { data ->
            Log.d(TAG, "chatsViewModel returned data")
            // chats is always refreshed, but the adapter is touched only in chats-only mode. With
            // showOnlyChats false this observer just stores the cursor, which onRefresh can swap
            // in later.
            chats = FilterCursorWrapper(data, FilterCursorWrapper.FILTER_NUMBERS, FilterCursorWrapper.SHOW_ALL_EXCEPT_PWHIDDEN)
            if (hide && showOnlyChats) {
                visibleChats = FilterCursorWrapper(data, FilterCursorWrapper.FILTER_NUMBERS, FilterCursorWrapper.SHOW_ALL_EXCEPT_HIDDEN)
                cursorAdapter!!.swapCursor(visibleChats)
            } else if (!hide && showOnlyChats) {
                cursorAdapter!!.swapCursor(chats)
            }
        })
        chatsAndNumbersViewModel?.cursorLiveData?.observe(viewLifecycleOwner, Observer { data ->
            Log.d(TAG, "chatsAndNumbersViewModel returned data")
            // This mirrors the chats observer but swaps only when showOnlyChats is false.
            numbersAndChats = FilterCursorWrapper(data, FilterCursorWrapper.FILTER_NUMBERS, FilterCursorWrapper.SHOW_ALL_EXCEPT_PWHIDDEN)
            if (hide && !showOnlyChats) {
                visibleNumbersAndChats = FilterCursorWrapper(data, FilterCursorWrapper.FILTER_NUMBERS, FilterCursorWrapper.SHOW_ALL_EXCEPT_HIDDEN)
                cursorAdapter!!.swapCursor(visibleNumbersAndChats)
            } else if (!hide && !showOnlyChats) {
                cursorAdapter!!.swapCursor(numbersAndChats)
            }
        })
        // The cached root view may still be attached to a previous container
        val parent = rootView!!.parent
        if (parent is ViewGroup) parent.removeView(rootView)
        return rootView
    }

    /**
     * Taps are ignored while isInBackground is true.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        if (isInBackground) return
        val listItemArgs = cursorAdapter!!.getListItemArgs(position)
        // A number row opens the number screen; every other type opens the chat screen.
        if (listItemArgs!!.getInt("type") == Chat.TYPE_NUMBER) {
            (activity as MainActivity).show(MainActivity.Transition.Number(listItemArgs))
        } else {
            (activity as MainActivity).show(MainActivity.Transition.Chat(listItemArgs))
        }
    }

    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        val listItemArgs = cursorAdapter!!.getListItemArgs(position)
        val type = listItemArgs!!.getInt("type")
        val args = Bundle()
        // A number row requests DELETE_NUMBER with lnum and lnum_id. Chats and group chats request
        // DELETE_CHAT with chatId. Any other type still gets DELETE_CHAT and a chat title, but no
        // subTitle or id.
        args.putInt("action", if (type == Chat.TYPE_NUMBER) MainActivity.DialogAction.DELETE_NUMBER else MainActivity.DialogAction.DELETE_CHAT)
        if (type == Chat.TYPE_NUMBER) {
            val lnum = listItemArgs.getLong("lnum")
            args.putLong("lnum", lnum)
            args.putInt("lnum_id", listItemArgs.getInt("lnum_id"))
            args.putString("subTitle",
                    getString(R.string.dialog_delete_number_message))
        } else if (type == Chat.TYPE_CHAT
                || type == Chat.TYPE_GROUPCHAT) {
            args.putInt("chatId", listItemArgs.getInt("chatId"))
            args.putString("subTitle",
                    getString(R.string.dialog_delete_chat_message))
        }
        // The title depends only on whether the row is a number, so an unknown type still gets the
        // chat title.
        if (type == Chat.TYPE_NUMBER) {
            args.putString("title", getString(R.string.dialog_delete_number))
        } else {
            args.putString("title", getString(R.string.dialog_delete_chat))
        }
        args.putString("positiveButton", getString(R.string.dialog_delete))
        args.putString("negativeButton", getString(R.string.dialog_cancel))
        (activity as MainActivity).showNoticeDialog(
                "delete number or chat", args)
        // Returning true marks the long click as handled.
        return true
    }

    /**
     * Each swipe flips showOnlyChats. With hide set, the matching visible wrapper is reused unless
     * it is null or closed; otherwise it is rebuilt over the stored numbersAndChats or chats
     * cursor. For example, moving from false to true with hide set shows visibleChats and the
     * "showing only chats" toast.
     */
    override fun onRefresh() {
        if (showOnlyChats) {
            showOnlyChats = false
            if (hide) {
                if (visibleNumbersAndChats == null || visibleNumbersAndChats!!.isClosed()) {
                    visibleNumbersAndChats = FilterCursorWrapper(numbersAndChats, FilterCursorWrapper.FILTER_NUMBERS, FilterCursorWrapper.SHOW_ALL_EXCEPT_HIDDEN)
                }
                cursorAdapter!!.swapCursor(visibleNumbersAndChats)
            } else {
                cursorAdapter!!.swapCursor(numbersAndChats)
            }
            Toast
                    .makeText(activity,
                            resources.getString(R.string.showing_numbers_and_chats),
                            Toast.LENGTH_SHORT)
                    .show()
        } else {
            showOnlyChats = true
            if (hide) {
                if (visibleChats == null || visibleChats!!.isClosed()) {
                    visibleChats = FilterCursorWrapper(chats, FilterCursorWrapper.FILTER_NUMBERS, FilterCursorWrapper.SHOW_ALL_EXCEPT_HIDDEN)
                }
                cursorAdapter!!.swapCursor(visibleChats)
            } else {
                cursorAdapter!!.swapCursor(chats)
            }
            Toast
                    .makeText(activity,
                            resources.getString(R.string.showing_only_chats),
                            Toast.LENGTH_SHORT)
                    .show()
        }
        // commit writes the flag synchronously, so a later start without saved state restores the
        // same mode.
        activity!!.getSharedPreferences("com.evbevik", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("showOnlyChats", showOnlyChats)
                .commit()
        // The switch happens at once, so the refresh spinner is stopped straight away.
        swipeRefreshLayout!!.isRefreshing = false
    }

    /**
     * create returns a ViewModel chosen by the chatsAndNumbers flag through an unchecked cast. It
     * relies on each caller passing the class that matches its flag.
     */
    class CustomViewModelFactory(private val app: Application, private val chatsAndNumbers: Boolean) : ViewModelProvider.AndroidViewModelFactory(app) {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return if (chatsAndNumbers) ChatsAndNumbersViewModel(app) as T else ChatsViewModel(app) as T
        }
    }

    /**
     * Supplies a ChatsAndNumbersLiveData, built on the application context, as the cursor source
     * that CursorViewModel exposes.
     */
    class ChatsAndNumbersViewModel(application: Application) : CursorViewModel<ChatsAndNumbersLiveData>(application) {
        override fun createCursorLiveData(application: Application): ChatsAndNumbersLiveData {
            return ChatsAndNumbersLiveData(application.applicationContext)
        }
    }

    /**
     * Supplies a ChatsLiveData, built on the application context, as the chats-only cursor source.
     */
    class ChatsViewModel(application: Application) : CursorViewModel<ChatsLiveData>(application) {
        override fun createCursorLiveData(application: Application): ChatsLiveData {
            return ChatsLiveData(application.applicationContext)
        }
    }
}
