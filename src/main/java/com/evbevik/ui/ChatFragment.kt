/*
 * Shows one conversation between an own number and a contact as a scrolling message list, with a
 * text field, a send button and a pop-up bar for pictures and calls. Chat ids and numbers arrive
 * through setup or setArguments, are saved in onSaveInstanceState, and are read back in onCreate
 * before the ViewModel for that chat is built. A cursor LiveData in MessagesViewModel feeds
 * ChatCursorAdapter, grows by one batch per tap on the header button, and on each delivery updates
 * that button and clears the unread count. Outgoing messages and calls go through the activity's
 * XMPP connection service. Two broadcast receivers, registered in onResume and removed in onPause,
 * track account status and the contact's presence.
 */
package com.evbevik.ui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.evbevik.R
import com.evbevik.adapter.ChatCursorAdapter
import com.evbevik.entities.Account
import com.evbevik.entities.Chat
import com.evbevik.entities.Message
import com.evbevik.entities.Number
import com.evbevik.gui.StyleButton
import com.evbevik.livedata.CursorViewModel
import com.evbevik.livedata.MessagesLiveData
import com.evbevik.persistence.Cache
import com.evbevik.persistence.DataProvider
import com.evbevik.utils.AppUtils
import com.evbevik.utils.CoconutUtils
import com.evbevik.utils.MediaUtils
import com.evbevik.utils.TimeUtils
import com.evbevik.utils.UIUtils
import com.evbevik.xmpp.OnStatusChanged

import java.util.Locale
import kotlin.math.min

/**
 * Acts as its own listener for button clicks and long presses, list item taps and list scrolling,
 * so each handler switches on the view or adapter id to tell its sources apart.
 */
class ChatFragment : BaseFragment(), View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener {
    /**
     * True between a touch scroll or fling and the next idle state; onScroll shows the floating
     * day header only while it is set, so scrolls caused by new data do not show it.
     */
    private var userScrolledList = false
    /**
     * Last top row seen by onScroll; the day header is only recomputed when the top row changes.
     */
    private var oldFirstVisibleListItem = 0
    /**
     * Floating label over the list showing the day of the topmost visible message while the user
     * scrolls.
     */
    private var timestampHeader: TextView? = null
    private var snackBar: RelativeLayout? = null
    /**
     * Text placed in the input field by setupBar when the view is built, if it is not null or
     * empty.
     */
    private var preTypedMessage: String? = null
    /**
     * Image handed to the activity once by maybeShowSelectedImage, then cleared.
     */
    private var preChosenImage: Uri? = null
    private var editText: EditText? = null
    private var sendButton: StyleButton? = null
    private var snackBarButton: StyleButton? = null
    private var msgCursorAdapter: ChatCursorAdapter? = null
    /**
     * Own number id and value, and the contact's number and id; most methods dereference these
     * with !!, so one of setup, setArguments or a saved state must have filled them before
     * onCreate.
     */
    private var lnumOwnId: Int? = null
    private var lnumOwn: Long? = null
    private var lnumThird: Long? = null
    private var lnumThirdId: Int? = null
    private var chatId: Int? = null
    /**
     * Stays TYPE_CHAT unless setArguments or a saved state supplies another type; it is copied
     * into every message sent.
     */
    private var chatType: Int? = Chat.TYPE_CHAT
    private var rootView: View? = null
    private var listView: ListView? = null

    /**
     * Records whether onResume actually registered the two receivers, so onPause unregisters only
     * what was registered; unregistering an unknown receiver makes Android throw
     * IllegalArgumentException.
     */
    private var receiversRegistered = false
    /**
     * Set in onAttach and again in onCreate on restore; receivers, toasts and animations use it
     * and skip their work while it is null.
     */
    private var cxt: Context? = null
    var mainActivity: MainActivity? = null

    private var messagesViewModel: MessagesViewModel? = null
    private var scrollToBottom = false
    private var showLoadMoreMessage = false
    private var loadMoreMessagesButton: Button? = null
    private var fullnameThird: String? = null
    /**
     * Size of the message window the LiveData is asked for; starts at one batch and grows by
     * MESSAGES_BATCH_SIZE per tap on the load-more button, capped at the chat's total.
     */
    private var numberOfMessagesToShow = MESSAGES_BATCH_SIZE

    override val TAG = "ChatFragment"

    /**
     * Keeps the flag and the header button in step; the flag is also read when setupListView
     * inflates the button, so a value set before the view exists still applies.
     */
    private fun setShowLoadMoreMessage(value: Boolean) {
        loadMoreMessagesButton?.visibility = if (value) View.VISIBLE else View.GONE
        showLoadMoreMessage = value
    }

    /**
     * Fills the chat fields directly instead of through arguments; chatType keeps its current
     * value, and a contact missing from the cache leaves fullnameThird null.
     */
    fun setup(
        chatId: Int, lnumOwn: Long, lnumOwnId: Int,
        lnumThird: Long, thirdId: Int,
        preTypedMessage: String? = null, preChosenImage: Uri? = null
    ) {
        this.chatId = chatId
        this.lnumOwn = lnumOwn
        this.lnumOwnId = lnumOwnId
        this.lnumThird = lnumThird
        lnumThirdId = thirdId
        this.preTypedMessage = preTypedMessage
        this.preChosenImage = preChosenImage
        val cocoContact = Cache.getContact(lnumThirdId!!)
        // Joins first and last name and trims characters up to the space from both ends, so a
        // contact with only a first name gives that name without a trailing blank.
        fullnameThird = cocoContact?.let { "${it.firstname} ${it.lastname}".trim { c -> c <= ' ' } }
    }

    /**
     * Reads the chat fields from the argument bundle as soon as it is set; a null bundle changes
     * nothing.
     */
    override fun setArguments(bundle: Bundle?) {
        if (bundle != null) {
            // The chat id and number keys have no default of their own, so missing keys read as 0.
            chatType = bundle.getInt("type", Chat.TYPE_CHAT)
            chatId = bundle.getInt("chatId")
            lnumOwn = bundle.getLong("lnum_own")
            lnumOwnId = bundle.getInt("lnum_own_id")
            lnumThird = bundle.getLong("lnum_third")
            lnumThirdId = bundle.getInt("lnum_third_id")
            preTypedMessage = bundle.getString("pre-typed-message", null)
            // The image travels as a string and is turned back into a Uri only when present.
            val chosenImage = bundle.getString("pre-chosen-image", null)
            if (chosenImage != null) {
                preChosenImage = Uri.parse(chosenImage)
            }

            val cocoContact = Cache.getContact(lnumThirdId!!)
            // Unlike setup, a contact not in the cache gives an empty name here; actionBarTitle
            // treats null and empty alike and falls back to the formatted number.
            fullnameThird = cocoContact?.let { "${it.firstname} ${it.lastname}".trim { c -> c <= ' ' } } ?: ""
        }
    }

    /**
     * Saves under keys different from the argument keys; onCreate reads these saved keys, not the
     * argument ones, when it restores.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putInt("type", chatType!!)
        savedInstanceState.putInt("chatId", chatId!!)
        savedInstanceState.putLong("lnumOwn", lnumOwn!!)
        savedInstanceState.putInt("lnumOwnId", lnumOwnId!!)
        savedInstanceState.putLong("lnumThird", lnumThird!!)
        savedInstanceState.putInt("lnumThirdId", lnumThirdId!!)
        savedInstanceState.putString("fullnameThird", fullnameThird)
        // The registration flag is saved too, so after a restore onPause still knows whether
        // receivers were registered.
        savedInstanceState.putBoolean("receiversRegistered", receiversRegistered)
        super.onSaveInstanceState(savedInstanceState)
    }

    /**
     * Keeps the context and the host activity; the cast throws ClassCastException if the fragment
     * is hosted by any activity other than MainActivity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        cxt = context
        mainActivity = activity as MainActivity
    }

    /**
     * Clears the activity's open chat mark, which onCreate set to this chat id.
     */
    override fun onDetach() {
        mainActivity!!.openChat = null
        super.onDetach()
        // Detaches the adapter from the list so the list no longer holds it after the fragment
        // leaves the activity.
        if (listView != null) {
            listView!!.adapter = null
        }
    }

    /**
     * Undoes onResume: the notification service stops treating this chat as open, and the
     * receivers are removed.
     */
    override fun onPause() {
        if (mainActivity!!.xmppConnectionServiceBound) {
            if (mainActivity != null && mainActivity!!.xmppConnectionService != null) {
                if (mainActivity!!.xmppConnectionService.notificationService != null) {
                    mainActivity!!.xmppConnectionService.notificationService.openChat = null
                }
            }
        }
        if (receiversRegistered) {
            if (cxt != null) cxt!!.unregisterReceiver(registrationStatusReceiver)
            if (cxt != null) cxt!!.unregisterReceiver(presenceReceiver)
            receiversRegistered = false
        }
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        if (mainActivity != null) AppUtils.hideKeyboard(mainActivity!!)
    }

    /**
     * Receivers are only registered while both the contact and the own number are active, the same
     * test setupBar uses to enable sending.
     */
    override fun onResume() {
        super.onResume()
        val sender = Cache.getContact(lnumThirdId!!)
        if (sender!!.isActive && Cache.getNumber(lnumOwnId!!)!!.isActive) {
            receiversRegistered = true
            cxt?.registerReceiver(registrationStatusReceiver, IntentFilter("1"))
            cxt?.registerReceiver(presenceReceiver, IntentFilter("2"))
        }
        // Marks this chat as open in the notification service and clears its pending
        // notifications, but only while the service is bound; onBackendConnected repeats this when
        // the binding arrives later.
        if (mainActivity!!.xmppConnectionServiceBound) {
            if (mainActivity != null && mainActivity!!.xmppConnectionService != null) {
                if (mainActivity!!.xmppConnectionService.notificationService != null) {
                    mainActivity!!.xmppConnectionService.notificationService.openChat = chatId
                }
            }
            if (mainActivity != null && mainActivity!!.xmppConnectionService != null) {
                if (mainActivity!!.xmppConnectionService.notificationService != null) {
                    mainActivity!!.xmppConnectionService.notificationService.clear(chatId!!)
                }
            }
        }
    }

    /**
     * Called once the activity's service is available; repeats the open-chat marking and
     * notification clearing of onResume and also asks for the contact's presence.
     */
    override fun onBackendConnected() {
        if (mainActivity!!.xmppConnectionServiceBound) {
            if (mainActivity != null && mainActivity!!.xmppConnectionService != null) {
                if (mainActivity!!.xmppConnectionService.notificationService != null) {
                    mainActivity!!.xmppConnectionService.notificationService.openChat = chatId
                }
            }
            if (mainActivity != null && mainActivity!!.xmppConnectionService != null) {
                if (mainActivity!!.xmppConnectionService.notificationService != null) {
                    mainActivity!!.xmppConnectionService.notificationService.clear(chatId!!)
                }
            }
            getPresence()
        }
    }

    /**
     * Uses the iOS typeface only when the font preference is "ios"; every other value, including
     * "default", gets the EmojiOne typeface.
     */
    private fun setTypeface(view: View) {
        val fontPreference = mainActivity!!.preferences.getString("font_preference", "default")
        val typeface = if (fontPreference == "ios") mainActivity!!.iosTypeface else mainActivity!!.emojiOneTypeface
        if (view is TextView) view.typeface = typeface
        if (view is EditText) view.typeface = typeface
    }

    /**
     * On a restore the caches are initialised before any Cache lookup, since the restored fields
     * are used with Cache.getChat right after.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        if (savedInstanceState != null) {
            Cache.init(requireActivity().applicationContext)
            Account.init(requireActivity().applicationContext)
            chatType = savedInstanceState.getInt("type")
            chatId = savedInstanceState.getInt("chatId")
            lnumOwn = savedInstanceState.getLong("lnumOwn")
            lnumOwnId = savedInstanceState.getInt("lnumOwnId")
            lnumThird = savedInstanceState.getLong("lnumThird")
            lnumThirdId = savedInstanceState.getInt("lnumThirdId")
            fullnameThird = savedInstanceState.getString("fullnameThird")
            receiversRegistered = savedInstanceState.getBoolean("receiversRegistered")
            // Both are reset here as well as in onAttach, so a restored fragment has them set
            // before the code below runs.
            cxt = activity
            mainActivity = activity as MainActivity
            val chat = Cache.getChat(chatId!!)
            // After a restore the window is reset to one batch, or fewer when the chat has under
            // MESSAGES_BATCH_SIZE messages in all: 7 messages give 7. A larger window that a kept
            // ViewModel still shows wins below.
            numberOfMessagesToShow = min(chat!!.totalMessages, MESSAGES_BATCH_SIZE.toLong()).toInt()
        }

        // Lets the activity know which chat is shown; onDetach sets it back to null.
        if (mainActivity != null) {
            mainActivity!!.openChat = chatId
        }

        // The factory passes the chat id into the ViewModel, so the provider returns one
        // MessagesViewModel per fragment that survives configuration changes with its cursor
        // LiveData.
        messagesViewModel =
            ViewModelProvider(
                this,
                CustomViewModelFactory(
                    requireActivity().application,
                    chatId!!
                )
            ).get(
                MessagesViewModel::class.java
            )
        // A ViewModel kept over a configuration change still shows the window it had grown to, so
        // the counter takes that over from the one batch set on restore.
        val shownWindow = messagesViewModel!!.cursorLiveData.selectionArgs!![1].toInt()
        if (shownWindow > MESSAGES_BATCH_SIZE) numberOfMessagesToShow = shownWindow
        // The adapter starts with no cursor; the first LiveData delivery in setupListView swaps
        // one in.
        msgCursorAdapter = ChatCursorAdapter(activity as MainActivity, cxt, null, 0)

        val fontPreference = mainActivity!!.preferences.getString("font_preference", "default")

        // "emojione" and "ios" select their typefaces for the message rows; any other preference
        // passes null to the adapter.
        if (fontPreference == "emojione") {
            if (msgCursorAdapter != null) msgCursorAdapter!!.setCustomTypeface(mainActivity!!.emojiOneTypeface)
        } else if (fontPreference == "ios") {
            if (msgCursorAdapter != null) msgCursorAdapter!!.setCustomTypeface(mainActivity!!.iosTypeface)
        } else {
            if (msgCursorAdapter != null) msgCursorAdapter!!.setCustomTypeface(null)
        }
    }

    /**
     * setupBar runs after editText is found, because it enables, disables or fills that field;
     * setupListView then attaches the adapter and the LiveData observer.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.chat_layout, container, false)
        timestampHeader = rootView!!.findViewById<View>(R.id.timestamp_header) as TextView
        editText = rootView!!.findViewById<View>(R.id.editText1) as EditText
        listView = rootView!!.findViewById<View>(R.id.listView1) as ListView
        setupBar(rootView!!)
        setTypeface(editText!!)
        setupListView(listView!!, inflater)
        // Runs last so a pre-chosen image is shown once the view is in place; it is cleared
        // afterwards so a rebuilt view does not show it again.
        maybeShowSelectedImage()
        return rootView
    }

    /**
     * Wraps the send button, the pop-up bar button and the four bar entries in StyleButton, then
     * wires their listeners only when both ends of the chat are active.
     */
    private fun setupBar(rootView: View) {
        val desc_margin = resources.getDimension(R.dimen.desc_margin).toInt()
        val std_margin = resources.getDimension(R.dimen.std_margin).toInt()
        val sendButtonImageView = rootView.findViewById<View>(R.id.send_btn) as ImageView
        sendButton = StyleButton(
            sendButtonImageView,
            cxt,
            R.drawable.bg_circle_dark,
            R.drawable.bg_circle,
            R.drawable.bg_circle_light,
            std_margin
        )
        snackBar = rootView.findViewById<View>(R.id.snackBar_wrapper) as RelativeLayout
        val snackBarSpace = rootView.findViewById<View>(R.id.snackBar_empty_space) as ImageView
        val snackBarButtonImageView = rootView.findViewById<View>(R.id.snackBar_btn) as ImageView
        snackBarButton = StyleButton(
            snackBarButtonImageView,
            cxt,
            R.drawable.bg_circle_dark,
            R.drawable.bg_circle,
            R.drawable.bg_circle_light,
            std_margin
        )
        val picture_btn_wrapper = rootView.findViewById<View>(R.id.send_pic_wrapper) as LinearLayout
        val picture_button = StyleButton(
            picture_btn_wrapper,
            cxt,
            R.color.main_theme_dark,
            R.color.main_theme,
            R.color.main_theme_light,
            std_margin,
            desc_margin,
            std_margin,
            desc_margin
        )
        val take_picture_wrapper = rootView.findViewById<View>(R.id.take_pic_wrapper) as LinearLayout
        val take_picture_button = StyleButton(
            take_picture_wrapper,
            cxt,
            R.color.main_theme_dark,
            R.color.main_theme,
            R.color.main_theme_light,
            std_margin,
            desc_margin,
            std_margin,
            desc_margin
        )
        val make_call_wrapper = rootView.findViewById<View>(R.id.make_call_wrapper) as LinearLayout
        val make_call_button = StyleButton(
            make_call_wrapper,
            cxt,
            R.color.main_theme_dark,
            R.color.main_theme,
            R.color.main_theme_light,
            std_margin,
            desc_margin,
            std_margin,
            desc_margin
        )
        val make_video_call_wrapper = rootView.findViewById<View>(R.id.make_video_call_wrapper) as LinearLayout
        val make_video_call_button = StyleButton(
            make_video_call_wrapper,
            cxt,
            R.color.main_theme_dark,
            R.color.main_theme,
            R.color.main_theme_light,
            std_margin,
            desc_margin,
            std_margin,
            desc_margin
        )

        // For an inactive contact or own number no listeners are attached, so taps on these
        // buttons do nothing and the input field is locked.
        val sender = Cache.getContact(lnumThirdId!!)
        if (sender!!.isActive && Cache.getNumber(lnumOwnId!!)!!.isActive) {
            editText!!.isEnabled = true
            sendButton!!.setOnClickListener(this)
            sendButton!!.view.setOnLongClickListener(this)
            snackBarButton!!.setOnClickListener(this)
            snackBarSpace.setOnClickListener(this)
            picture_button.setOnClickListener(this)
            picture_button.setOnLongClickListener(this)
            take_picture_button.setOnClickListener(this)
            take_picture_button.setOnLongClickListener(this)
            make_call_button.setOnClickListener(this)
            make_video_call_button.setOnClickListener(this)
            // Applies the current account status right away, so the send and bar buttons start
            // enabled only when that status is the online value.
            onStatusChangedListener.onStatusChanged()
        } else {
            sendButton!!.isEnabled = false
            snackBarButton!!.isEnabled = false
            editText!!.isEnabled = false
            // Clears the hint so the locked field shows no invitation to type.
            editText!!.setHint("")
        }
        // The video call entry ends up gone on either branch, even though it received a click
        // listener above.
        rootView.findViewById<LinearLayout>(R.id.make_video_call_wrapper)?.visibility = View.GONE

        if (preTypedMessage != null && preTypedMessage != "") {
            editText!!.setText(preTypedMessage)
        }
    }

    /**
     * Adds a header holding the load-more button and the own number label, binds the adapter, and
     * subscribes the adapter to the messages LiveData.
     */
    private fun setupListView(listView: ListView, inflater: LayoutInflater) {
        val headerView = inflater.inflate(R.layout.header_view, null)!!
        val chat = Cache.getChat(chatId!!)
        val number = Cache.getNumber(chat!!.lNumOwnId)

        listView.isVerticalScrollBarEnabled = false
        // The header occupies list position 0, so every adapter index in the click and scroll
        // handlers is the list position minus one.
        listView.addHeaderView(headerView)
        // id 0 identifies this list in the item click handlers
        listView.id = 0
        listView.adapter = msgCursorAdapter
        listView.onItemClickListener = this
        listView.onItemLongClickListener = this
        listView.setOnScrollListener(this)

        // The header label below shows the own number's label, or the number, in upper case.
        loadMoreMessagesButton = headerView.findViewById<View>(R.id.load_msg_btn) as Button
        (headerView.findViewById<View>(R.id.hint) as TextView).text = number!!.labelOrNumber().uppercase(Locale.US)
        loadMoreMessagesButton!!.visibility = if (!showLoadMoreMessage) View.GONE else View.VISIBLE
        // Each tap widens the window by one batch, capped at the chat's total, then reloads the
        // cursor; with 45 messages the window goes 20, 40, 45.
        loadMoreMessagesButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                numberOfMessagesToShow =
                    min(chat.getTotalMessages(), (numberOfMessagesToShow + MESSAGES_BATCH_SIZE).toLong()).toInt()
                messagesViewModel?.cursorLiveData?.setNumberOfMessagesToShow(numberOfMessagesToShow)
                messagesViewModel?.cursorLiveData?.reloadData()
            }
        })

        // Observed with the view's lifecycle owner, so the observer is removed when the view is
        // destroyed and added again with the next view.
        messagesViewModel?.cursorLiveData?.observe(viewLifecycleOwner, object : Observer<Cursor?> {
            override fun onChanged(data: Cursor?) {
                if (msgCursorAdapter != null) msgCursorAdapter!!.swapCursor(data)
                // A null cursor only clears the adapter; a real one also updates the load-more
                // button and zeroes the unread count.
                if (data != null) {
                    scrollToBottom = false
                    maybeHideLoadMoreMessagesButton(data.count)
                    resetUnreadMessagesCount()
                }
            }
        })
    }

    private fun maybeShowSelectedImage() {
        if (preChosenImage != null) {
            mainActivity!!.showSelectedImage(chatId!!, preChosenImage!!, false)
            preChosenImage = null
        }
    }

    /**
     * Only the topmost fragment builds the menu, so a fragment covered by another does not replace
     * that fragment's action bar.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (!mainActivity!!.isTopMostFragment(this)) return
        UIUtils.hideMenuItems(menu)
        inflater.inflate(R.menu.menu_chat, menu)
        val contact = Cache.getContact(lnumThirdId!!)
        // The avatar action view is set only for contacts with an avatar; otherwise the profile
        // item keeps its menu icon.
        if (contact!!.hasAvatar()) setupAvatar(menu)
        setupActionBar(menu)
        getPresence()
    }

    /**
     * Replaces the profile menu item with an ImageView holding the contact's avatar, loaded by
     * MediaUtils under the contact id, with a default account icon as placeholder.
     */
    private fun setupAvatar(menu: Menu) {
        val profileItem = menu.findItem(R.id.action_profile)
        val metrics = mainActivity!!.displayMetrics
        // Sizes are in pixels derived from dp; at density 2.0 the padding is 8 px, the icon 96 px
        // and the view 104 px wide.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, metrics)
        val iconSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, metrics)

        val actionBarImageView = ImageView(activity)
        actionBarImageView.minimumHeight = iconSize.toInt()
        actionBarImageView.minimumWidth = (padding + iconSize).toInt()
        actionBarImageView.maxHeight = iconSize.toInt()
        actionBarImageView.maxWidth = (padding + iconSize).toInt()
        actionBarImageView.setPadding(0, 0, padding.toInt(), 0)
        MediaUtils.loadBitmap(
            mainActivity,
            lnumThirdId.toString(),
            actionBarImageView,
            ContextCompat.getDrawable(mainActivity!!.applicationContext, R.drawable.ic_account_circle_main_theme_48dp),
            3
        )

        // A menu item with its own action view does not get onOptionsItemSelected when that view
        // is tapped, so the tap is routed to it by hand.
        actionBarImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onOptionsItemSelected(profileItem)
            }
        })
        profileItem.actionView = actionBarImageView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                mainActivity!!.onBackPressed()
                true
            }

            // Consumed without any action.
            R.id.action_add -> true

            // Hides the keyboard, then opens the contact screen for the contact's number; for a
            // silent contact the own number id is also passed.
            R.id.action_profile -> {
                val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(rootView!!.windowToken, 0)
                val args = Bundle()
                args.putLong("lnum", lnumThird!!)
                args.putInt("lnum_id", lnumThirdId!!)
                val contact = Cache.getContact(lnumThirdId!!)
                if (contact!!.isSilent) {
                    args.putInt("supposed_associated_number_id", lnumOwnId!!)
                }
                mainActivity!!.show(MainActivity.Transition.Contact(args))
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Sending and attaching check the blocked state first; a blocked contact gets the unblock
     * dialog and nothing is sent.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.send_btn -> {
                // Text is trimmed of spaces and control characters at both ends; "  hi\n" is sent
                // as "hi", and input made only of such characters sends nothing and is left in the
                // field.
                if (editText!!.text.toString().trim { it <= ' ' } != "") {
                    val contact = Cache.getContact(lnumThirdId!!)
                    if (contact!!.isBlocked) {
                        showContactIsBlockedMessage()
                        return
                    }
                    sendTextMessage(editText!!.text.toString().trim { it <= ' ' }, Message.BUBBLE_TYPE_SPEAK)
                    editText!!.setText(null)
                    scrollToBottom = true
                }
            }

            R.id.snackBar_btn -> {
                val contact = Cache.getContact(lnumThirdId!!)
                if (contact!!.isBlocked) {
                    showContactIsBlockedMessage()
                    return
                }
                // Toggles the pop-up bar: opens it when gone, closes it otherwise.
                showSnackBar(snackBar!!.visibility == View.GONE)
            }

            // A tap on the empty area beside the bar closes it.
            R.id.snackBar_empty_space -> showSnackBar(false)

            R.id.send_pic_wrapper -> {
                showSnackBar(false)
                // The bubble type is stored on the activity before the picker starts, so the
                // returned image is sent with it; speak for a click, think for a long press.
                mainActivity!!.bubbleTypeOfImage = Message.BUBBLE_TYPE_SPEAK
                attachFile(MainActivity.Request.CHOOSE_IMAGE)
            }

            R.id.take_pic_wrapper -> {
                showSnackBar(false)
                mainActivity!!.bubbleTypeOfImage = Message.BUBBLE_TYPE_SPEAK
                attachFile(MainActivity.Request.IMAGE_CAPTURE)
            }

            R.id.make_call_wrapper -> {
                showSnackBar(false)
                // The call starts only when the permission helper returns false; a true result
                // leaves the call unstarted here.
                if (!AppUtils.askForAudioCallPermissions(mainActivity!!)) {
                    mainActivity!!.xmppConnectionService.callAgent.makeAudioCall(lnumOwn!!, lnumThird!!)
                }
            }

            // Unlike the audio entry, this one does not close the pop-up bar first.
            R.id.make_video_call_wrapper -> {
                if (!AppUtils.askForVideoCallPermissions(mainActivity!!)) {
                    mainActivity!!.xmppConnectionService.callAgent.makeVideoCall(lnumOwn!!, lnumThird!!)
                }
            }

            android.R.id.home -> mainActivity!!.onBackPressed()
        }
    }

    /**
     * Mirrors onClick with think bubbles instead of speak bubbles; for any other view it returns
     * false so the long press is not consumed.
     */
    override fun onLongClick(view: View): Boolean {
        when (view.id) {
            R.id.send_btn -> {
                if (editText!!.text.toString().trim { it <= ' ' } != "") {
                    val contact = Cache.getContact(lnumThirdId!!)
                    if (contact!!.isBlocked) {
                        showContactIsBlockedMessage()
                        return true
                    }
                    // A long press sends the same text as a think bubble, not a speak bubble; a
                    // blocked contact gets the unblock dialog instead of a send.
                    sendTextMessage(editText!!.text.toString().trim { it <= ' ' }, Message.BUBBLE_TYPE_THINK)
                    editText!!.setText(null)
                    scrollToBottom = true
                }
                // Returns true even when the text was empty, so the long press on the send button
                // is always consumed.
                return true
            }

            R.id.send_pic_wrapper -> {
                showSnackBar(false)
                mainActivity!!.bubbleTypeOfImage = Message.BUBBLE_TYPE_THINK
                attachFile(MainActivity.Request.CHOOSE_IMAGE)
                return true
            }

            R.id.take_pic_wrapper -> {
                showSnackBar(false)
                mainActivity!!.bubbleTypeOfImage = Message.BUBBLE_TYPE_THINK
                attachFile(MainActivity.Request.IMAGE_CAPTURE)
                return true
            }
        }
        return false
    }

    /**
     * Reacts only to intents with the action it was registered for, and only when the "lnum" extra
     * equals the contact's number; a missing extra reads as -1.
     */
    private val presenceReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null && "2" == intent.action) {
                val lnum = intent.getLongExtra("lnum", -1)
                if (lnum == lnumThird) {
                    onPresenceReceived(intent)
                }
            }
        }
    }

    /**
     * Asks the connection service for the contact's presence on a new thread, so the caller, often
     * the main thread, is not held; any error is dropped and the action bar keeps its subtitle.
     */
    private fun getPresence() {
        Thread(object : Runnable {
            override fun run() {
                try {
                    if (mainActivity != null && mainActivity!!.xmppConnectionService != null) {
                        mainActivity!!.xmppConnectionService.getPresence(lnumThird!!)
                    }
                } catch (e: Throwable) {
                    // Catch every exception!
                }
            }
        }).start()
    }

    /**
     * Builds an outgoing message with a fresh uuid, the unsent status and the current time,
     * addressed from the own number to the contact in this chat, and hands it to the connection
     * service.
     */
    private fun sendTextMessage(body: String, bubbleType: Int) {
        val message = Message()
        message.setUuid()
        message.status = Message.STATUS_UNSEND
        message.bubbleType = bubbleType
        message.contentType = Message.TYPE_TEXT
        message.timeStamp = System.currentTimeMillis()
        message.chatId = chatId!!
        message.lNumOwn = lnumOwn!!
        message.lNumThird = lnumThird!!
        message.type = chatType!!
        message.setIsOwnMessage(true)
        message.setBody(body)
        mainActivity!!.xmppConnectionService!!.sendMessage(message)
    }

    /**
     * Each branch starts an activity on the host activity with the request code, so the result
     * reaches MainActivity, not this fragment.
     */
    private fun attachFile(attachmentChoice: Int) {
        when (attachmentChoice) {
            // The camera branch needs the connection service and its file backend; if either is
            // missing, or no photo file is returned, nothing happens.
            MainActivity.Request.IMAGE_CAPTURE -> if (mainActivity != null && mainActivity!!.xmppConnectionService != null && mainActivity!!.xmppConnectionService.fileBackend != null) {
                val file = mainActivity!!.xmppConnectionService.fileBackend.getPhotoFile()
                if (file != null) {
                    // The camera app gets a content Uri from the FileProvider to write into, while
                    // the activity keeps the plain file Uri of the same file for handling the
                    // result.
                    val uri = FileProvider.getUriForFile(mainActivity!!, "com.evbevik.fileprovider", file)
                    mainActivity!!.pendingImageUri = Uri.fromFile(file)
                    val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    // The camera is only started when some app can handle the capture intent;
                    // otherwise the tap does nothing.
                    if (takePictureIntent.resolveActivity(mainActivity!!.packageManager) != null) {
                        mainActivity!!.startActivityForResult(takePictureIntent, MainActivity.Request.IMAGE_CAPTURE)
                    }
                }
            }

            // Opens the gallery picker limited to images.
            MainActivity.Request.CHOOSE_IMAGE -> {
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                intent.type = "image/*"
                mainActivity!!.startActivityForResult(intent, MainActivity.Request.CHOOSE_IMAGE)
            }

            MainActivity.Request.RECORD_AUDIO -> {
                val recordSoundIntent = Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION)
                mainActivity!!.startActivityForResult(recordSoundIntent, MainActivity.Request.RECORD_AUDIO)
            }
        }
    }

    /**
     * Only the message list, given id 0 in setupListView, is handled; images open an enlarging
     * preview and the two system message types open an information dialog.
     */
    override fun onItemClick(adapterView: AdapterView<*>, itemView: View, position: Int, id: Long) {
        if (adapterView.id == 0) {
            // the list has a header view, so adapter positions are shifted by one
            val message = msgCursorAdapter!!.getItem(position - 1)
            // The preview starts from the view matching the message side, own or contact, and
            // names the image file after the message uuid plus ".jpg".
            if (message != null && message.contentType == Message.TYPE_IMAGE) {
                val image_preview = itemView.findViewById<View>(
                    if (message.isOwnMessage) R.id.image else R.id.image_third
                ) as ImageView
                (activity as MainActivity).thumbNailScaleAnimation(image_preview, chatId!!, message.uuid.toString() + ".jpg")
            } else if (message != null && message.contentType == Message.TYPE_SYSTEM_SESSION_SECURED) {
                // Besides dismissing, the dialog offers a button that opens the privacy page in a
                // browser.
                AlertDialog.Builder(requireContext())
                    .setMessage(getString(R.string.session_secured_info))
                    .setNeutralButton(getString(R.string.ok), null)
                    .setPositiveButton(getString(R.string.learn_more), object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse("https://www.chat-app.example/privacy-policy")
                            startActivity(intent)
                        }
                    })
                    .show()
            } else if (message != null && message.contentType == Message.TYPE_SYSTEM_REMOTE_IDENTITY_CHANGED) {
                AlertDialog.Builder(requireContext())
                    .setMessage(getString(R.string.remote_identity_changed_info))
                    .setNeutralButton(getString(R.string.ok), null)
                    .show()
            }
        }
    }

    override fun onItemLongClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        if (adapterView.id == 0) {
            // The header at position 0 is not a message, so it opens no dialog.
            if (position == 0) return false

            val message = msgCursorAdapter!!.getItem(position - 1)
            // System messages cannot be deleted; returning false leaves the long press unhandled.
            if (message != null && message.isSystemMessage) return false

            // The delete dialog carries the message uuid, and its result goes to the activity set
            // as listener below, not to this fragment.
            val args = Bundle()
            args.putInt("action", MainActivity.DialogAction.DELETE_MESSAGE)
            args.putString("messageUuid", msgCursorAdapter!!.getItemUuid(position - 1))
            args.putString("title", getString(R.string.dialog_delete_message))
            args.putString("positiveButton", getString(R.string.dialog_delete))
            args.putString("negativeButton", getString(R.string.dialog_cancel))
            val noticeDialog = NoticeDialog()
            noticeDialog.setListener(mainActivity)
            noticeDialog.arguments = args
            noticeDialog.show(mainActivity!!.supportFragmentManager, "Delete message")

            return true
        }
        return true
    }

    /**
     * The floating header shows the day of the top visible message; a top row of 0 or 1, the
     * header or the first message, maps to adapter index 0.
     */
    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (firstVisibleItem != oldFirstVisibleListItem) {
            // Otherwise the list position minus one gives the adapter index; a top row at position
            // 5 reads the timestamp of message 4.
            val first = if (firstVisibleItem <= 1) 0 else listView!!.firstVisiblePosition - 1
            // Outside a user scroll, or with the header at the top, the day label is hidden.
            if (firstVisibleItem > 0 && userScrolledList) {
                timestampHeader!!.clearAnimation()
                timestampHeader!!.visibility = View.VISIBLE
                timestampHeader!!.text = TimeUtils.getReadableDay(requireActivity().applicationContext, msgCursorAdapter!!.getItemTimestamp(first)!!)
                timestampHeader!!.bringToFront()
            } else {
                timestampHeader!!.visibility = View.GONE
            }
            oldFirstVisibleListItem = firstVisibleItem
        }
    }

    /**
     * A fling or a touch scroll marks the scroll as user driven; a fling and the return to idle
     * both fade the day label out when it is shown.
     */
    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            userScrolledList = true
            if (timestampHeader!!.visibility == View.VISIBLE && cxt != null) {
                val blinkAnimation = AnimationUtils.loadAnimation(cxt, R.anim.fade_out_long)
                blinkAnimation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        timestampHeader!!.visibility = View.GONE
                    }
                })
                timestampHeader!!.startAnimation(blinkAnimation)
            }
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            userScrolledList = true
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // The fade ends by setting the label gone, so it disappears after the list stops.
            if (timestampHeader!!.visibility == View.VISIBLE && cxt != null) {
                val blinkAnimation = AnimationUtils.loadAnimation(cxt, R.anim.fade_out_long)
                blinkAnimation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        timestampHeader!!.visibility = View.GONE
                    }
                })
                timestampHeader!!.startAnimation(blinkAnimation)
            }
            // Cleared on idle, so only the next user scroll shows the label again.
            userScrolledList = false
        }
    }

    /**
     * Showing starts the bar transparent at 30% width and grows it to full size over 220 ms with
     * an overshoot; hiding takes effect at once with no animation.
     */
    private fun showSnackBar(show: Boolean) {
        if (show) {
            snackBar!!.alpha = 0f
            snackBar!!.scaleX = 0.3f
            snackBar!!.animate().setInterpolator(OvershootInterpolator()).withStartAction(object : Runnable {
                override fun run() {
                    snackBar!!.visibility = View.VISIBLE
                }
            }).scaleX(1.0f).alpha(1f).setDuration(220).start()
        } else if (snackBar != null) {
            // The null check lets this run before the view exists without throwing.
            snackBar!!.visibility = View.GONE
        }
    }

    /**
     * Falls back to the contact's number in hyphen style when no name is known.
     */
    private fun actionBarTitle(): String {
        return if (fullnameThird != null && fullnameThird!!.length != 0) fullnameThird!! else Number.hyphenStyle(CoconutUtils.lnum_to_snum(lnumThird!!))
    }

    /**
     * Styles the action bar for this chat: title from actionBarTitle, the number as small
     * subtitle, a transparent icon and an up arrow.
     */
    private fun setupActionBar(menu: Menu) {
        val ab: ActionBar? = mainActivity!!.getSupportActionBar()
        ab!!.elevation = 12f
        ab.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    requireActivity().applicationContext,
                    R.color.actionbar_background
                )
            )
        )
        ab.setDisplayShowTitleEnabled(true)
        ab.title = actionBarTitle()
        ab.subtitle = AppUtils.fromHtml("<small>" + Number.hyphenStyle(CoconutUtils.lnum_to_snum(lnumThird!!)) + "</small>")
        ab.setIcon(android.R.color.transparent)
        ab.setDisplayHomeAsUpEnabled(true)
        ab.setHomeButtonEnabled(true)
    }

    /**
     * Offers to unblock the contact through UnblockContactListener; if the contact is not in the
     * cache no dialog appears.
     */
    private fun showContactIsBlockedMessage() {
        val contact = Cache.getContact(lnumThirdId!!)
        if (contact != null) {
            AlertDialog.Builder(requireContext())
                .setTitle(resources.getString(R.string.contact_is_blocked))
                .setMessage(resources.getString(R.string.unblock_to_send_a_message))
                .setPositiveButton(
                    resources.getString(R.string.unblock),
                    UnblockContactListener(contact, this)
                )
                .setNegativeButton(resources.getString(R.string.dialog_cancel), null)
                .show()
        }
    }

    /**
     * Only status 1 enables the send and bar buttons and asks for presence; every other value
     * disables them and puts the number back as subtitle.
     */
    private val onStatusChangedListener: OnStatusChanged = object : OnStatusChanged {
        override fun onStatusChanged() {
            when (Account.getStatus()) {
                -1 -> disableButtonsUnsetPresence() // offline
                0 -> disableButtonsUnsetPresence() // connecting
                1 -> { // online
                    enableButtons()
                    getPresence()
                }

                -2 -> disableButtonsUnsetPresence() // disabled
                3 -> disableButtonsUnsetPresence() // unauthorized
                2 -> disableButtonsUnsetPresence() // no internet
                5 -> disableButtonsUnsetPresence() // not found
                else -> disableButtonsUnsetPresence()
            }
        }
    }

    /**
     * Reacts only to its registered action: applies the new account status to the buttons and
     * shows it as a toast.
     */
    private val registrationStatusReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null && "1" == intent.action) {
                onStatusChangedListener.onStatusChanged()
                toastStatus()
            }
        }
    }

    private fun onPresenceReceived(intent: Intent) {
        // Only the topmost fragment changes the action bar subtitle.
        if (!mainActivity!!.isTopMostFragment(this)) return

        val presence = intent.getIntExtra("presence", -1)
        // A presence of 0 shows the online text; -1 shows when the contact was last seen from the
        // "last_online" extra; any other value leaves the subtitle as it is.
        if (presence == 0) {
            mainActivity!!.getSupportActionBar()!!.subtitle =
                AppUtils.fromHtml("<small>" + resources.getString(R.string.online) + "</small>")
        } else if (presence == -1) {
            val lastOnline = intent.getLongExtra("last_online", -1)
            mainActivity!!.getSupportActionBar()!!.subtitle =
                AppUtils.fromHtml("<small>" + resources.getString(R.string.last_seen, TimeUtils.getReadableDate(cxt, lastOnline)) + "</small>")
        }
    }

    /**
     * Statuses not listed show no toast.
     */
    private fun toastStatus() {
        if (cxt != null) {
            when (Account.getStatus()) {
                -1 -> Toast.makeText(cxt, resources.getString(R.string.account_status_offline), Toast.LENGTH_SHORT).show()
                0 -> Toast.makeText(cxt, resources.getString(R.string.account_status_connecting), Toast.LENGTH_SHORT).show()
                1 -> Toast.makeText(cxt, resources.getString(R.string.account_status_online), Toast.LENGTH_SHORT).show()
                -2 -> Toast.makeText(cxt, resources.getString(R.string.account_status_disabled), Toast.LENGTH_SHORT).show()
                3 -> Toast.makeText(cxt, resources.getString(R.string.account_status_unauthorized), Toast.LENGTH_SHORT).show()
                2 -> Toast.makeText(cxt, resources.getString(R.string.account_status_no_internet), Toast.LENGTH_SHORT).show()
                5 -> Toast.makeText(cxt, resources.getString(R.string.account_status_not_found), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Replaces any online or last seen subtitle with the contact's number.
     */
    private fun disableButtonsUnsetPresence() {
        disableButtons()
        if (mainActivity != null && mainActivity!!.getSupportActionBar() != null) {
            mainActivity!!.getSupportActionBar()!!.subtitle =
                AppUtils.fromHtml("<small>" + Number.hyphenStyle(CoconutUtils.lnum_to_snum(lnumThird!!)) + "</small>")
        }
    }

    /**
     * Only the send and bar buttons change; the input field keeps its state.
     */
    private fun disableButtons() {
        if (sendButton != null) sendButton!!.isEnabled = false
        if (snackBarButton != null) snackBarButton!!.isEnabled = false
    }

    private fun enableButtons() {
        if (sendButton != null) sendButton!!.isEnabled = true
        if (snackBarButton != null) snackBarButton!!.isEnabled = true
    }

    /**
     * The button stays visible while the cursor holds fewer rows than the chat has messages; 20
     * loaded of 45 shows it, 45 of 45 hides it.
     */
    private fun maybeHideLoadMoreMessagesButton(numberOfMessagesLoaded: Int) {
        val chat = Cache.getChat(chatId!!)
        if (chat != null) {
            setShowLoadMoreMessage(numberOfMessagesLoaded < chat.getTotalMessages())
        }
    }

    /**
     * Zeroes the count in the cached chat and in the provider row for this chat, addressed by
     * appending the chat id to the chats content URI; with no unread messages nothing is written.
     */
    private fun resetUnreadMessagesCount() {
        val chat = Cache.getChat(chatId!!)
        if (chat != null && chat.getUnreadMessages() > 0) {
            chat.setUnreadMessages(0)
            val values = ContentValues(1)
            values.put("unread_messages", 0)
            requireActivity().contentResolver.update(Uri.parse(DataProvider.CONTENT_URI_CHATS.toString() + "/" + chatId), values, null, null)
        }
    }

    /**
     * The default factory cannot pass the chat id, so this one builds MessagesViewModel with it;
     * it returns that type whatever class is requested.
     */
    class CustomViewModelFactory(private val app: Application, private val chatId: Int) :
        ViewModelProvider.AndroidViewModelFactory(app) {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return MessagesViewModel(app, chatId) as T
        }
    }

    /**
     * Holds the cursor LiveData for one chat; its window starts at MESSAGES_BATCH_SIZE messages
     * and is widened by the load-more button.
     */
    class MessagesViewModel(application: Application, val chatId: Int) :
        CursorViewModel<MessagesLiveData>(application) {
        override fun createCursorLiveData(application: Application): MessagesLiveData {
            return MessagesLiveData(application.applicationContext, chatId, MESSAGES_BATCH_SIZE)
        }
    }

    companion object {
        /**
         * Number of messages loaded at first and added per tap on the load-more button.
         */
        const val MESSAGES_BATCH_SIZE = 20
    }
}
