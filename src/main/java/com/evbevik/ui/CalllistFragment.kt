/*
 * Shows a list of calls in a ListView whose rows come from a cursor delivered by a ViewModel's
 * LiveData, and can filter hidden entries out of that list. onCreate restores or reads the hide
 * flag, then creates the ViewModel and the adapter. onCreateView builds the view once and observes
 * the LiveData, so each cursor it emits is wrapped in a FilterCursorWrapper and swapped into the
 * adapter. Taps open call details through MainActivity, and long presses open a delete
 * confirmation dialog. loadAll lives in the companion, so every instance shares one value.
 */
package com.evbevik.ui

import android.app.Application
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.evbevik.R
import com.evbevik.adapter.CallsCursorAdapter
import com.evbevik.adapter.FilterCursorWrapper
import com.evbevik.livedata.CallsLiveData
import com.evbevik.livedata.CursorViewModel
import com.evbevik.persistence.DataProvider

class CalllistFragment : BaseFragment(), AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private var listView: ListView? = null
    private var cursorAdapter: CallsCursorAdapter? = null
    private var hide = false
    private var calls: Cursor? = null
    private var visibleCalls: FilterCursorWrapper? = null
    private var callsViewModel: CallsViewModel? = null
    private var rootView: View? = null
    private var footerView: View? = null

    /**
     * Both flags are written before super runs, and BaseFragment's override then adds the saved
     * tag to the same bundle.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putBoolean("hide", hide)
        savedInstanceState.putBoolean("loadAll", loadAll)
        super.onSaveInstanceState(savedInstanceState)
    }

    /**
     * When hide is true, the current calls wrapper is wrapped again with SHOW_ALL_EXCEPT_HIDDEN;
     * when it is false, calls goes back into the adapter unchanged. If no cursor has arrived yet,
     * only the flag is stored and the next LiveData cursor applies it.
     */
    fun hideOrUnhideHiddenNumbers(hide: Boolean) {
        this.hide = hide
        calls ?: return
        if (hide) {
            visibleCalls =
                FilterCursorWrapper(calls!!, FilterCursorWrapper.FILTER_CALLS, FilterCursorWrapper.SHOW_ALL_EXCEPT_HIDDEN)
            cursorAdapter?.swapCursor(visibleCalls)
        } else {
            cursorAdapter?.swapCursor(calls)
        }
        // Notifies content observers registered on the calls URI, whether or not the adapter's
        // cursor changed.
        activity!!.contentResolver.notifyChange(DataProvider.CONTENT_URI_CALLS, null)
    }

    override fun onDetach() {
        super.onDetach()
        listView?.adapter = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
        // A restored state wins over the stored preference, so a recreated fragment keeps the
        // choice it had before.
        if (savedInstanceState != null) {
            hide = savedInstanceState.getBoolean("hide")
            loadAll = savedInstanceState.getBoolean("loadAll", false)
        } else {
            hide = activity!!.getSharedPreferences("com.evbevik", Context.MODE_PRIVATE).getBoolean("hide", false)
        }

        // Passing this as the owner scopes the ViewModel to this fragment, so it survives
        // configuration changes.
        callsViewModel = ViewModelProvider(this, CustomViewModelFactory(activity!!.application)).get(CallsViewModel::class.java)

        // On first creation calls is still null, so the adapter starts with no cursor until the
        // observer swaps one in.
        cursorAdapter = CallsCursorAdapter(activity as MainActivity, activity!!, calls, 0)
    }

    /**
     * Returns a CallsViewModel for whatever class is requested, through an unchecked cast.
     */
    class CustomViewModelFactory(val app: Application) : ViewModelProvider.AndroidViewModelFactory(app) {
        override fun <T : ViewModel> create(modelClass: Class<T>): T = CallsViewModel(app) as T
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is cached in rootView and reused when the fragment's view is created
        // again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.calllist_layout, container, false)
            listView = rootView!!.findViewById<View>(R.id.listview_of_calls) as ListView
            listView!!.adapter = cursorAdapter
            listView!!.onItemClickListener = this
            listView!!.onItemLongClickListener = this
        }

        // Bound to viewLifecycleOwner, so the observer is removed when the view is destroyed and
        // registered again on the next onCreateView.
        callsViewModel?.cursorLiveData?.observe(viewLifecycleOwner, Observer<Cursor> { cursor ->
            calls = FilterCursorWrapper(cursor, FilterCursorWrapper.FILTER_CALLS, FilterCursorWrapper.SHOW_ALL_EXCEPT_PWHIDDEN)
            if ( hide ) {
                visibleCalls = FilterCursorWrapper(cursor, FilterCursorWrapper.FILTER_CALLS, FilterCursorWrapper.SHOW_ALL_EXCEPT_HIDDEN)
                cursorAdapter!!.swapCursor(visibleCalls)
                maybeShowLoadAllButton(visibleCalls!!)
            } else {
                cursorAdapter!!.swapCursor(calls)
                maybeShowLoadAllButton(calls!!)
            }
        })
        // A view can have only one parent, so the reused rootView is detached from its old
        // container before it is returned.
        val parent = rootView!!.parent as? ViewGroup
        if (parent != null) {
            parent.removeView(rootView)
        }
        return rootView
    }

    private fun setupLoadAllButton(footer: View) {
        footer.findViewById<View>(R.id.load_more_btn).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                loadAll = true
                listView!!.removeFooterView(footer)

                callsViewModel?.cursorLiveData?.reloadData()
            }
        })
    }

    /**
     * The footer is added only when loadAll is false and the cursor holds exactly FIRST_LOAD_SIZE
     * rows: 100 rows shows it, and 99 rows removes it.
     */
    private fun maybeShowLoadAllButton(cursor: Cursor) {
        if (footerView != null) {
            if (!loadAll && cursor.count == FIRST_LOAD_SIZE) {
                listView!!.addFooterView(footerView)
            } else {
                listView!!.removeFooterView(footerView)
            }
        }
    }

    /**
     * Taps are ignored while the hosting activity is in the background.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        if (isInBackground) {
            return
        }
        (activity as MainActivity).show(
            MainActivity.Transition.CallInfo(
                cursorAdapter!!.getListItemBundle(position)
            )
        )
    }

    override fun onItemLongClick(
        parent: AdapterView<*>,
        view: View,
        position: Int,
        id: Long
    ): Boolean {
        // The row's bundle becomes the dialog's arguments, so MainActivity gets back the call to
        // delete when the positive button is pressed.
        val args = cursorAdapter!!.getListItemBundle(position)
        // The action tells the dialog's listener, the MainActivity, which operation the positive
        // button confirms.
        args.putInt("action", MainActivity.DialogAction.DELETE_CALL)
        args.putString("title", getString(R.string.dialog_delete_call))
        args.putString("positiveButton", getString(R.string.dialog_delete))
        args.putString("negativeButton", getString(R.string.dialog_cancel))
        val notice = NoticeDialog()
        notice.setListener(activity as MainActivity)
        notice.arguments = args
        notice.show(activity!!.supportFragmentManager, "Delete call")
        return true
    }

    class CallsViewModel(application: Application) : CursorViewModel<CallsLiveData>(application) {
        override fun createCursorLiveData(application: Application) =
            CallsLiveData(application.applicationContext)
    }

    companion object {
        var loadAll = true
        val FIRST_LOAD_SIZE = 100
    }
}
