/*
 * Shows the contact list as a ListView fed by a cursor from a view model, with a one-entry footer
 * list that starts an invitation share. The cursor arrives through LiveData observed in
 * onCreateView; each delivery is wrapped in FilterCursorWrapper filters and swapped into the
 * shared ContactsCursorAdapter, and the hide flag picks which wrapper is shown. The flag comes
 * from saved state or shared preferences in onCreate and can be changed later through
 * hideOrUnhideHiddenNumbers, which swaps the adapter again. Taps open a contact screen or the
 * share chooser, and long presses ask the activity for a delete-confirmation dialog.
 */
package com.evbevik.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.evbevik.R
import com.evbevik.adapter.ContactsCursorAdapter
import com.evbevik.adapter.FilterCursorWrapper
import com.evbevik.livedata.ContactsLiveData
import com.evbevik.livedata.CursorViewModel
import com.evbevik.persistence.DataProvider
import com.evbevik.utils.AppUtils

class ContactlistFragment : BaseFragment(),
    AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Whether hidden entries are filtered out of the list; kept under the "hide" key in saved
     * state and read from shared preferences on a fresh create.
     */
    private var hide = false

    private var listView: ListView? = null
    /**
     * Inflated once and reused across onCreateView calls, so the list, footer and listener wiring
     * are set up only the first time.
     */
    private var rootView: View? = null
    private var cursorAdapter: ContactsCursorAdapter? = null
    private var contactsViewModel: ContactsViewModel? = null
    /**
     * Latest cursor from the view model, already wrapped with the SHOW_ALL_EXCEPT_PWHIDDEN filter;
     * null until the first LiveData delivery.
     */
    private var contacts: Cursor? = null
    private var visibleContacts: FilterCursorWrapper? = null

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("hide", hide)
        super.onSaveInstanceState(outState)
    }

    override fun onDetach() {
        super.onDetach()
        // The ListView lives on in rootView after detaching, so its adapter is cleared here.
        if (listView != null) {
            listView!!.adapter = null
        }
    }

    override fun onPause() {
        // Dismisses any open keyboard before the screen pauses; activity!! throws if the fragment
        // has no activity.
        AppUtils.hideKeyboard(activity!!)
        super.onPause()
    }

    fun hideOrUnhideHiddenNumbers(hide: Boolean) {
        // The flag is stored before the null check, so a call made before the first cursor arrives
        // is still honoured when the observer first builds the list.
        this.hide = hide
        if (contacts == null) {
            return
        }
        if (hide) {
            // Wraps the stored cursor, which already carries the SHOW_ALL_EXCEPT_PWHIDDEN filter,
            // so both filters apply to what the adapter sees.
            visibleContacts = FilterCursorWrapper(contacts, FilterCursorWrapper.FILTER_CONTACTS, FilterCursorWrapper.SHOW_ALL_EXCEPT_HIDDEN)
            cursorAdapter!!.swapCursor(visibleContacts)
        } else {
            cursorAdapter!!.swapCursor(contacts)
        }
        activity!!.contentResolver.notifyChange(DataProvider.CONTENT_URI_CONTACTS, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
        // Saved state takes precedence over the preference, so after recreation the flag last in
        // use is restored.
        if (savedInstanceState != null) {
            hide = savedInstanceState.getBoolean("hide")
        } else {
            val sharedPreferences = activity!!.getSharedPreferences("com.evbevik", Context.MODE_PRIVATE)
            hide = sharedPreferences.getBoolean("hide", false)
        }
        // The custom factory is needed because ContactsViewModel takes the Application in its
        // constructor.
        contactsViewModel = ViewModelProvider(
            this,
            CustomViewModelFactory(activity!!.application)
        ).get(ContactsViewModel::class.java)
        // Created with a null cursor; the observer in onCreateView supplies one through
        // swapCursor.
        cursorAdapter = ContactsCursorAdapter(activity as MainActivity, activity!!, null, 0)
    }

    /**
     * Adapter for the footer menu; each Bundle supplies an "iconId" drawable and a "text" string.
     */
    private class ListAdapter internal constructor(
        private val fragment: ContactlistFragment,
        context: Context,
        resource: Int,
        items: List<Bundle>
    ) : ArrayAdapter<Bundle>(
        context, resource, items
    ) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            // Reuses a recycled row when the list offers one and inflates list_item_1 only
            // otherwise.
            var v = convertView
            if (v == null) {
                val vi = LayoutInflater.from(context)
                v = vi.inflate(R.layout.list_item_1, null)
            }
            val item = getItem(position)!!
            val image = v!!.findViewById<View>(R.id.icon) as? ImageView
            val text = v.findViewById<View>(R.id.text) as? TextView
            if (image != null) {
                image.setImageResource(item.getInt("iconId"))
            }
            if (text != null) {
                text.text = item.getString("text")
            }
            // The row's tag holds the same text that is shown in it.
            v.tag = item.getString("text")
            return v
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.contactlist_layout, container, false)
            listView = rootView!!.findViewById<View>(R.id.listview_of_contacts) as ListView
            // The footer holds its own ListView with a single invite entry; this fragment also
            // handles its clicks, told apart in onItemClick by the R.id.listView1 id.
            val listViewFooter = inflater.inflate(R.layout.contactlist_footer, null, false)
            val footerList = listViewFooter.findViewById<View>(R.id.listView1) as ListView
            val menuList: MutableList<Bundle> = ArrayList()
            val fillValues = Bundle()
            fillValues.putInt("iconId", R.drawable.ic_share_bluegrey_24dp)
            fillValues.putString("text", resources.getString(R.string.invite_friend))
            menuList.add(fillValues)
            footerList.adapter = ListAdapter(this, activity!!.applicationContext, R.id.list_item_1, menuList)
            footerList.onItemClickListener = this
            // The footer is added before the adapter is set, an order older Android versions
            // required for footer views.
            listView!!.addFooterView(listViewFooter)
            listView!!.adapter = cursorAdapter
            listView!!.onItemClickListener = this
            listView!!.onItemLongClickListener = this
        }
        if (contactsViewModel?.cursorLiveData != null) {
            // Registered on every onCreateView against viewLifecycleOwner, so the observer of a
            // destroyed view is removed while the cached rootView gets a fresh one.
            contactsViewModel!!.cursorLiveData!!.observe(
                viewLifecycleOwner,
                object : Observer<Cursor?> {
                    override fun onChanged(contacts: Cursor?) {
                        // The stored cursor always drops entries under SHOW_ALL_EXCEPT_PWHIDDEN;
                        // the unhidden list shows it as is.
                        this@ContactlistFragment.contacts = FilterCursorWrapper(contacts, FilterCursorWrapper.FILTER_CONTACTS, FilterCursorWrapper.SHOW_ALL_EXCEPT_PWHIDDEN)
                        if (hide) {
                            // Here contacts is the parameter, the raw cursor, so this wrapper
                            // carries only the SHOW_ALL_EXCEPT_HIDDEN filter, unlike the one built
                            // in hideOrUnhideHiddenNumbers.
                            visibleContacts = FilterCursorWrapper(
                                contacts,
                                FilterCursorWrapper.FILTER_CONTACTS,
                                FilterCursorWrapper.SHOW_ALL_EXCEPT_HIDDEN
                            )
                            if (cursorAdapter != null) {
                                cursorAdapter!!.swapCursor(visibleContacts)
                            }
                        } else {
                            if (cursorAdapter != null) {
                                cursorAdapter!!.swapCursor(this@ContactlistFragment.contacts)
                            }
                        }
                    }
                })
        }
        // The cached view may still be attached to a container from an earlier call; it is removed
        // there so it can be returned again.
        val parent = rootView!!.parent as? ViewGroup
        parent?.removeView(rootView)
        return rootView
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Taps are ignored while the fragment is in the background.
        if (isInBackground) {
            return
        }
        // Any list other than the footer is the contact list; the position is looked up in the
        // cursor adapter to build the contact screen's arguments.
        if (parent.id != R.id.listView1) {
            (activity as MainActivity).show(MainActivity.Transition.Contact(cursorAdapter!!.getListItemBundle(position)))
        } else {
            startInviteIntent()
        }
    }

    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        // The long-click builds the arguments for a delete-confirmation dialog, with the
        // DELETE_CONTACT action.
        val args = cursorAdapter!!.getListItemBundle(position)
        val dialogArgs = Bundle()
        dialogArgs.putInt("action", MainActivity.DialogAction.DELETE_CONTACT)
        // Only the number and its id are copied from the row's bundle; the action and strings tell
        // the activity's dialog what to show and do.
        dialogArgs.putLong("lnum", args.getLong("lnum"))
        dialogArgs.putInt("lnum_id", args.getInt("lnum_id"))
        dialogArgs.putString("title", getString(R.string.dialog_delete_contact))
        dialogArgs.putString("positiveButton", getString(R.string.dialog_delete))
        dialogArgs.putString("negativeButton", getString(R.string.dialog_cancel))
        (activity as MainActivity).showNoticeDialog("delete contact", dialogArgs)
        // Returning true consumes the long press, so no item click follows it.
        return true
    }

    private fun startInviteIntent() {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Hi, check out Coconut-Messenger. Here is the link: https://messenger.example")
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out Coconut-Messenger!")
        // Wrapped in a chooser so the user picks the sending app each time.
        startActivity(Intent.createChooser(shareIntent, "Choose app to send invitation"))
    }

    class ContactsViewModel(application: Application) : CursorViewModel<ContactsLiveData>(application) {
        /**
         * Hook called by CursorViewModel; the LiveData gets the application context rather than an
         * activity.
         */
        override fun createCursorLiveData(application: Application): ContactsLiveData {
            return ContactsLiveData(application.applicationContext)
        }
    }

    class CustomViewModelFactory(private val app: Application) : ViewModelProvider.AndroidViewModelFactory(
        app
    ) {
        /**
         * Returns a ContactsViewModel whatever class is requested; the unchecked cast holds
         * because this factory is only used for ContactsViewModel here.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ContactsViewModel(app) as T
        }
    }
}
