/*
 * Runs the app's single-activity screen stack. Fragments are added on top of each other in
 * android.R.id.content under random UUID tags, and backStack holds those tags in order, so its top
 * decides which screen is current, what back does and what survives recreation. Before any screen
 * is built, onCreate sends the user to the reinstall, login or welcome activity when there is no
 * enabled account or the welcome screen is still pending. ACTION_VIEW and ACTION_SEND intents are
 * held in unhandledIntent until the XMPP service is bound and fragment commits are allowed. They
 * are then routed by MIME type to chat, call, link or share handling. Positive clicks in notice
 * dialogs run deletions through Cache, DataBaseUtils and the content provider.
 */
package com.evbevik.ui

import android.app.Activity
import android.app.ActivityOptions
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.widget.ImageView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.evbevik.CoconutStanzas
import com.evbevik.R
import com.evbevik.RoundCornerDrawable
import com.evbevik.entities.Account
import com.evbevik.entities.CocoCall
import com.evbevik.persistence.Cache
import com.evbevik.persistence.DataBaseUtils
import com.evbevik.persistence.DataProvider
import com.evbevik.services.RegistrationService
import com.evbevik.utils.AppUtils
import com.evbevik.utils.CoconutUtils
import com.evbevik.xmpp.OnIqPacketReceived
import com.evbevik.xmpp.stanzas.IqPacket
import java.io.File
import java.util.Stack
import java.util.UUID

class MainActivity : XmppActivity(), NoticeDialog.NoticeDialogListener {

    /**
     * Set only after onCreate has passed the account and welcome checks, so it stays null in an
     * instance that redirected and finished.
     */
    var actionBar: ActionBar? = null
    /**
     * Holds an intent that arrived while the service was unbound or while commits were blocked;
     * onBackendConnected or onResumeFragments consumes it, and handleViewIntent clears it once the
     * intent is dispatched.
     */
    private var unhandledIntent: Intent? = null    // Intent that has not been handled yet
    /**
     * True only while handleViewIntent is waiting for allowFragmentCommit; onResumeFragments
     * clears it and replays unhandledIntent.
     */
    private var unhandledIntentWaitingForFragmentsCommitable = false
    /**
     * Stops the launch intent from being dispatched twice; it is saved in the instance state, so
     * recreating the activity does not replay a view or send intent.
     */
    private var handledViewIntent = false                   // True if the intent has been fully handled and can be reset
    /**
     * Chat that image pick or capture results are attached to; onActivityResult dereferences it
     * with !!, so it must be set before those requests start. Saved only when non-null, with -1
     * meaning none on restore.
     */
    var openChat: Int? = null
    /**
     * Number id read with !! by the CHOOSE_AVATAR result; it is not saved in the instance state.
     */
    var openNumber: Int? = null
    /**
     * For IMAGE_CAPTURE the result intent is not read, so this must already point at the capture
     * target when the camera returns; it is saved as a string across recreation.
     */
    var pendingImageUri: Uri? = null
    var bubbleTypeOfImage = 1
    /**
     * Tags of the fragments in the order they were added; the top is the visible screen. It is
     * null until onCreate creates or restores it.
     */
    private var backStack: Stack<String>? = null
    val TAG = "MainActivity"
    var emojiOneTypeface: Typeface? = null
    var iosTypeface: Typeface? = null


    public override fun onCreate(savedInstanceState: Bundle?) {

        // Cache and Account are initialised first because the account check below and every
        // fragment rely on them.
        Cache.reinit(applicationContext)
        Account.init(applicationContext)


        metrics = resources.displayMetrics

        // Loaded before super.onCreate; failures are swallowed, so both typeface fields may stay
        // null.
        loadTypefaces()
        super.onCreate(savedInstanceState)

        // Without an enabled account, CLEAR_TASK with NEW_TASK empties the task so back cannot
        // return here, and finish plus return skip the whole fragment setup.
        if(!Account.hasEnabledAccount()){
            if(RegistrationService.reinstallNeeded(applicationContext)) {
                val intent = Intent(this, ReinstallAppActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            } else {
                val intent = Intent(this, LogInActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
            finish()
            return
        } else if (AppUtils.sharedPreferences(this).getBoolean("showWelcomeScreen", true)) {
            startActivity(Intent(this, WelcomeScreenActivity::class.java).putExtras(intent))
            finish()
            return
        }

        val intent = intent
        if (intent != null) {
            // The extra is overwritten on the activity's own intent so a later read of it, such as
            // after recreation, does not show the welcome-back dialog again.
            if (intent.getBooleanExtra("signed-in", false)) {
                intent.putExtra("signed-in", false)
                AlertDialog.Builder(this).setMessage(getString(R.string.welcome_back))
                        .setPositiveButton(getString(R.string.ok), null).show()
            }
        }

        actionBar = supportActionBar
        actionBar!!.setDisplayShowTitleEnabled(false)

        maybeShowGoBackToCallButton()

        // On recreation the fragment manager restores the fragments itself, so only the tag stack
        // is rebuilt; on a fresh start the root MainFragment is added through the overload that
        // needs no current top.
        if (savedInstanceState != null) {
            try {
                // A fresh Stack is assigned first so that, if the saved value comes back as an
                // ArrayList and the cast fails, the catch block has a non-null target to fill in
                // the same order.
                backStack = Stack()
                backStack = savedInstanceState.getSerializable("stack") as Stack<String>
            } catch (e: ClassCastException) {
                backStack!!.addAll(savedInstanceState.getSerializable("stack") as ArrayList<String>)
            }

            handledViewIntent = savedInstanceState.getBoolean("handledViewIntent", false)
        } else {
            backStack = Stack()
            val fragment: Fragment = MainFragment()
            addFragment(fragment)
        }
    }

    public override fun onResume() {
        super.onResume()
        // The notification service is told about foreground state only while bound;
        // onBackendConnected sets it to true again once binding completes.
        if (xmppConnectionServiceBound)
            xmppConnectionService.notificationService.setIsInForeground(true)
    }

    public override fun onPause() {
        super.onPause()

        if (xmppConnectionServiceBound)
            xmppConnectionService.notificationService.setIsInForeground(false)
    }

    /**
     * Repeats the tag-stack restore from onCreate and also brings back the chat, the pending image
     * and the bubble type saved by onSaveInstanceState.
     */
    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        try {
            backStack = Stack()
            backStack = savedInstanceState.getSerializable("stack") as Stack<String>
        } catch (e: ClassCastException) {
            backStack!!.addAll(savedInstanceState.getSerializable("stack") as ArrayList<String>)
        }


        openChat = savedInstanceState.getInt("openChat", -1)
        // -1 is the default when nothing was saved, because onSaveInstanceState writes openChat
        // only when it is non-null; it maps back to null here.
        openChat = if (openChat == -1) null else openChat

        val imageUri = savedInstanceState.getString("pendingImageUri", null)
        if (imageUri != null) {
            pendingImageUri = Uri.parse(imageUri)
        }
        bubbleTypeOfImage = savedInstanceState.getInt("bubbleTypeOfImage", 1)

        handledViewIntent = savedInstanceState.getBoolean("handledViewIntent", false)
    }

    /**
     * Nullable fields are written only when set, so the restore side's defaults (-1 and null)
     * stand for "absent".
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("stack", backStack)
        if (openChat != null) {
            outState.putInt("openChat", openChat!!)
        }
        if (pendingImageUri != null) {
            outState.putString("pendingImageUri", pendingImageUri!!.toString())
        }
        outState.putInt("bubbleTypeOfImage", bubbleTypeOfImage)


        outState.putBoolean("handledViewIntent", handledViewIntent)
        super.onSaveInstanceState(outState)
    }

    public override fun onStart() {
        super.onStart()
        // When the service is already bound, calls onBackendConnected directly so that each start
        // forwards to the top fragment or handles a pending intent.
        if (xmppConnectionServiceBound)
            onBackendConnected()
    }

    override fun onStop() {
        // The service is moved to the background only when the notification service reports no
        // open chat; this runs before super.onStop.
        if (xmppConnectionServiceBound && xmppConnectionService.notificationService.openChat == null) {
            xmppConnectionService.switchToBackground()
        }

        super.onStop()
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        val intent = unhandledIntent
        // Replays an intent deferred by handleViewIntent once fragments can be committed again;
        // handledViewIntent is set first so onBackendConnected will not dispatch the same intent a
        // second time.
        if (unhandledIntentWaitingForFragmentsCommitable && intent != null) {
            unhandledIntentWaitingForFragmentsCommitable = false
            handledViewIntent = true
            handleViewIntent(intent)
        }
    }


    override fun onBackendConnected() {

        if (xmppConnectionServiceBound) {
            xmppConnectionService.notificationService.setIsInForeground(true)
            maybeShowGoBackToCallButton()
        }

        // A pending intent from onNewIntent takes precedence over the one that started the
        // activity.
        val intent = unhandledIntent ?: intent
        // Only VIEW or SEND intents are dispatched, and only once. For example, a VIEW_CHAT launch
        // is handled on the first connect, and later starts fall through to the top fragment
        // instead.
        if (intent != null && intent.action != null && (intent.action == Intent.ACTION_VIEW || intent.action == Intent.ACTION_SEND) && !handledViewIntent) {
            handledViewIntent = true
            handleViewIntent(intent)
        } else {

            // Without an intent to handle, only the fragment whose tag is on top of backStack is
            // told the backend is connected, and only if it is a BaseFragment.
            val topTag = backStack?.peek()
            val frag = supportFragmentManager.findFragmentByTag(topTag)
            if (frag is BaseFragment) {
                frag.onBackendConnected()
            }

        }

    }

    override fun onConnectionStatusChanged(connectionStatus: Int) {
        // Only status value 1 moves the service to the foreground; any other status is ignored
        // here.
        if (connectionStatus == 1 && xmppConnectionServiceBound && xmppConnectionService != null) {
            xmppConnectionService.switchToForeground()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (xmppConnectionServiceBound) {
            // While bound, VIEW and SEND intents, and MAIN intents that carry a MIME type, are
            // dispatched at once.
            if (Intent.ACTION_VIEW == intent.action || Intent.ACTION_SEND == intent.action ||
                    Intent.ACTION_MAIN == intent.action && intent.type != null) {
                handleViewIntent(intent)
            }
        } else if (intent.action != null && Intent.ACTION_MAIN != intent.action) {
            handledViewIntent = false
            unhandledIntent = intent
        }
    }

    private fun handleViewIntent(intent: Intent) {
        // A missing MIME type becomes an empty string and so falls through to the link and share
        // handling in the else branch.
        val type = intent.type ?: ""
        // When commits are not allowed the intent is parked and nothing is shown;
        // onResumeFragments calls this method again later.
        if (!allowFragmentCommit()) {
            unhandledIntentWaitingForFragmentsCommitable = true
            unhandledIntent = intent
            return
        }
        unhandledIntentWaitingForFragmentsCommitable = false
        unhandledIntent = null

        when (type) {
            IntentType.VIEW_CHAT -> {
                // The extra is cast directly, so a VIEW_CHAT intent without an Int under
                // IntentExtra.CHAT throws here.
                val chatId = intent.extras!![IntentExtra.CHAT] as Int
                xmppConnectionService.notificationService.clear(chatId)
                switchToChat(chatId, false)
            }
            IntentType.VIEW_CHATS -> {
                xmppConnectionService.notificationService.clear()
                goBackToMainFragment()
            }
            IntentType.MAKE_CALL -> {
                val lNumOwn = intent.extras!![IntentExtra.LNUM_OWN] as Long
                val lNumThird = intent.extras!![IntentExtra.LNUM_THIRD] as Long
                val lNumThirdId = intent.extras!![IntentExtra.LNUM_THIRD_ID] as Int

                // The call notification is cleared only for a known contact. The call is placed
                // only when the own number is active and the contact exists and is active; a
                // missing or inactive contact shows an error dialog instead.
                val contact = Cache.getContact(lNumThirdId)
                if(contact != null)xmppConnectionService.notificationService.clearCallNotification(lNumThirdId)

                if(Cache.hasActiveNumber(lNumOwn) && contact != null && contact.isActive){
                    xmppConnectionService.callAgent.makeAudioCall(lNumOwn, lNumThird)
                }
                if(contact == null || !contact.isActive) {
                    ErrorDialog().setTitle("Not active").setMessage("This evbevik is not active anymore.").show(supportFragmentManager, "Not active")
                }
            }
            IntentType.VIEW_CALL -> {
                // The notification is cleared for the first call in the list, while
                // switchToCallInfo builds its screen around the last one.
                val calls = intent.extras!!.getSerializable(IntentExtra.CALL) as ArrayList<CocoCall>
                xmppConnectionService.notificationService.clearCallNotification(calls[0].lNumThirdId)
                switchToCallInfo(calls)
            }
            IntentType.VIEW_CALLS -> goBackToMainFragment()

            else -> try {
                // Web links are tried first; if the intent is not a recognised link, it is treated
                // as a share from another app. An IllegalStateException from either handler is
                // dropped without showing anything.
                if (!handleNumberIntent(intent)) {
                    handleSendIntent(intent)
                }
            } catch (ex: IllegalStateException) {


            }

        }
    }


    @Throws(IllegalStateException::class)
    private fun handleNumberIntent(intent: Intent) : Boolean {
        // Links of the form https://<host>/<action>/<number>
        try {
            val url = intent.data
            if (url != null) {
                val host = url.host
                if (host == "dial-app.example" || host == "www.dial-app.example" || host == "numbershare.example" || host == "www.numbershare.example") {
                    val paths = url.pathSegments

                    val action = paths[0]
                    val numberString = paths[1]!!.replace("-", "").replace(".", "")
                    var number = CoconutUtils.snum_to_lnum(numberString)
                    if (number == -1L) {
                        number = numberString.toLong()
                    }

                    // A number that fails is_valid_lnum is rejected before any screen opens, so
                    // the caller falls back to share handling.
                    if (!CoconutUtils.is_valid_lnum(number)) return false

                    // Every recognised action returns true even when it only shows an error
                    // dialog; an unrecognised action falls out of the when and returns false.
                    when (action) {
                        "message" -> {
                            // Cache.hasActiveNumber marks the user's own numbers, so messaging one
                            // of them shows an error instead of opening a chat.
                            if (Cache.hasActiveNumber(number))
                                ErrorDialog().setTitle("Own evbevik").setMessage("Can't message yourself.").show(supportFragmentManager, "Own number")
                            else {
                                // The contact is added first so that getActiveContact below finds
                                // it; the !! relies on maybeAddContact having made it active.
                                xmppConnectionService.persistenceService.maybeAddContact(number, true, true)
                                StartChatFragment.onChatButtonPressed(this, Cache.getActiveContact(number)!!.id, false)
                            }
                            return true
                        }

                        "call" -> {
                            if (Cache.hasActiveNumber(number)) {
                                ErrorDialog().setTitle("Own evbevik").setMessage("Can't call yourself.").show(supportFragmentManager, "Own number")
                            } else {
                                val bundle = Bundle()
                                bundle.putLong("lnum", number)
                                show(Transition.StartCall(bundle))
                            }
                            return true
                        }

                        "add" -> {
                            // Opens the own-number screen for one of the user's numbers, the
                            // contact screen for an existing active contact, and otherwise the
                            // add-contact form in MODE_STANDARD with the number prefilled.
                            if (Cache.hasActiveNumber(number)){
                                val args = Bundle()
                                args.putLong("lnum", number)
                                args.putInt("lnum_id", Cache.getActiveNumber(number)!!.id!!)
                                show(Transition.Number(args))
                            } else if (Cache.hasActiveContact(number)) {
                                val args = Bundle()
                                args.putLong("lnum", number)
                                args.putInt("lnum_id", Cache.getActiveContact(number)!!.id!!)
                                show(Transition.Contact(args))
                            } else {
                                val args = Bundle()
                                args.putInt("mode", AddContactFragment.MODE_STANDARD)
                                args.putLong("contact_lnum", number)
                                show(Transition.AddContact(args))
                            }
                            return true
                        }

                        "do" -> {
                            // Same order as "add", except that a silent contact does not open the
                            // contact screen; it and any unknown number go to ActionDialog, which
                            // gets the number and two empty strings.
                            if (Cache.hasActiveNumber(number)) {
                                // open number
                                val args = Bundle()
                                args.putLong("lnum", number)
                                args.putInt("lnum_id", Cache.getActiveNumber(number)!!.id!!)
                                show(Transition.Number(args))
                            } else if (Cache.hasActiveContact(number) && !Cache.getActiveContact(number)!!.isSilent) {
                                // open contact
                                val args = Bundle()
                                args.putLong("lnum", number)
                                args.putInt("lnum_id", Cache.getActiveContact(number)!!.id!!)
                                show(Transition.Contact(args))

                            } else {
                                // choose appropriate action
                                val dialog = ActionDialog()
                                dialog.setDetails(number, "", "")
                                dialog.show(supportFragmentManager, "Choose action")
                            }
                            return true
                        }
                    }

                }
            }
        } catch (e: IllegalStateException) {
            throw e
        } catch ( ignored: Exception) { }
        return false
    }

    private fun handleSendIntent (intent: Intent?) : Boolean {
        // Handle intents from other apps that want to send a message.
        if (intent != null && intent.action != null && intent.type != null && (Intent.ACTION_SEND == intent.action || Intent.ACTION_VIEW == intent.action)) {
            if ("text/plain" == intent.type) {
                val message = intent.getStringExtra(Intent.EXTRA_TEXT)
                if (message != null) {
                    showContactListWithMessage(message)
                }
                return true
            } else if (intent.type!!.startsWith("image/")) {
                // The safe cast leaves imageUri null when EXTRA_STREAM is absent or is not a Uri.
                val imageUri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
                if (imageUri != null) {
                    showContactListWithImage(imageUri)
                }
                return true
            }
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A chosen image is taken from the result data whenever data is present, without checking
        // resultCode, and is shown without a file-existence check.
        if (data != null && requestCode == Request.CHOOSE_IMAGE) {
            pendingImageUri = data.data
            showSelectedImage(openChat!!, pendingImageUri!!, false)
        } else if (resultCode == Activity.RESULT_OK && requestCode == Request.IMAGE_CAPTURE) {
            // Capture results carry no URI here, so the earlier pendingImageUri is used and
            // showSelectedImage checks that the file exists.
            showSelectedImage(openChat!!, pendingImageUri!!, true)
        } else if (requestCode == Request.RECORD_AUDIO) {
        } else if (data != null && requestCode == Request.CHOOSE_AVATAR) {
            val showSelectedImageFragment = ShowSelectedImageFragment()
            val args = Bundle()
            args.putString("imageUri", data.data!!.toString())
            args.putInt("lnum_id", openNumber!!)
            showSelectedImageFragment.arguments = args
            addFragment(showSelectedImageFragment, Anim.NONE)
        }
    }

    override fun onBackPressed() {
        // The top tag is popped first. If nothing remains, the default back behaviour runs;
        // otherwise the popped fragment is removed and the new top is attached. For example,
        // [main, chat] becomes [main] with the chat removed, while [main] becomes empty and the
        // activity's default back runs.
        val oldTag = backStack!!.pop()
        if (backStack!!.isEmpty()) {
            super.onBackPressed()
        } else {

            val ft = supportFragmentManager.beginTransaction()


            val newTag = backStack!!.peek()
            val oldFrag = supportFragmentManager.findFragmentByTag(oldTag) as BaseFragment?
            val newFrag = supportFragmentManager.findFragmentByTag(newTag) as BaseFragment?

            if (oldFrag is NumberFragment) {
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            } else if (oldFrag is StartChatFragment || oldFrag is AddContactFragment || oldFrag is StartCallFragment) {
                ft.setCustomAnimations(R.anim.fade_in, R.anim.slide_out_down)
            } else {
                ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
            }

            ft.remove(oldFrag!!)
            showFragment(ft)
            ft.commit()
            // The fragment underneath is notified after the commit is queued, mirroring
            // movingToBackground in addFragment.
            newFrag!!.movingBackToFront()
        }
        // Runs on every back press so any MainFragment left in the stack refreshes its
        // return-to-call button.
        maybeShowGoBackToCallButton()
    }

    fun isTopMostFragment(fragment: BaseFragment): Boolean {
        // Uses the tag assigned in addFragment; an untagged fragment is never considered top-most.
        return fragment.tag != null && fragment.tag == backStack!!.peek()
    }


    private fun addFragment(fragment: BaseFragment, arguments: Bundle?, animation: Int) {

        fragment.arguments = arguments
        addFragment(fragment, animation)
    }

    /**
     * Adds the fragment on top rather than replacing the current one, so earlier screens stay in
     * the fragment manager until back or goBackToMainFragment removes them. NONE and FLIP_LEFT
     * match no branch and get no custom animation.
     */
    fun addFragment(fragment: BaseFragment, animation: Int) {

        val ft = supportFragmentManager.beginTransaction()

        when (animation) {
            Anim.SLIDE_RIGHT_TO_LEFT -> ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            Anim.SLIDE_LEFT_TO_RIGHT -> ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
            Anim.SLIDE_DOWN -> ft.setCustomAnimations(R.anim.slide_in_down, R.anim.fade_out)
            Anim.SLIDE_UP -> ft.setCustomAnimations(R.anim.slide_in_up, R.anim.fade_out)
            Anim.FADE_IN -> ft.setCustomAnimations(R.anim.fade_out, R.anim.fade_in)
        }

        // The current top must exist and be a BaseFragment, since it is dereferenced with !! to
        // notify it before being covered.
        val oldFrag = supportFragmentManager.findFragmentByTag(backStack!!.peek()) as BaseFragment?
        oldFrag!!.movingToBackground()

        val newFragTag = UUID.randomUUID().toString()

        // The same UUID is stored on the fragment, used as its manager tag and pushed onto
        // backStack, which is how isTopMostFragment and the lookups match them.
        fragment.mTag = newFragTag
        ft.add(android.R.id.content, fragment, newFragTag)

        // The tag is pushed before commit, and commit runs asynchronously, so backStack can name a
        // fragment the manager has not added yet.
        backStack!!.push(newFragTag)
        ft.commit()

    }


    // Used only for startup fragment
    private fun addFragment(fragment: Fragment) {

        // Root screen only: there is no current top to notify, and BaseFragment's mTag is not set
        // here.
        val ft = supportFragmentManager.beginTransaction()
        val name = UUID.randomUUID().toString()
        ft.add(android.R.id.content, fragment, name)

        backStack!!.push(name)
        ft.commit()
    }

    // attaches the fragment that is now on top of the back stack
    private fun showFragment(ft: FragmentTransaction) {
        val topFrag = supportFragmentManager.findFragmentByTag(backStack!!.peek())
        ft.attach(topFrag!!)
    }

    /**
     * The range is computed once from the starting size, so it pops at most size minus 1 tags and
     * keeps the bottom entry. For example, [main, chat, image] loses image and then chat, leaving
     * [main], which is then attached. If a MainFragment is met higher up, its tag is popped but
     * the fragment is kept, and the loop stops.
     */
    private fun goBackToMainFragment() {
        if (!backStack!!.isEmpty() && backStack!!.size > 1) {
            val ft = supportFragmentManager.beginTransaction()

            for (i in 1 until backStack!!.size) {
                val frag = supportFragmentManager.findFragmentByTag(backStack!!.pop()) as BaseFragment?
                if (frag is MainFragment) {
                    break
                }
                ft.remove(frag!!)
            }
            showFragment(ft)

            ft.commit()
        }
    }

    /**
     * Unknown chat ids are ignored. Otherwise the stack is reset to the main screen and a
     * ChatFragment is pushed with the chat's type and both number/id pairs read from Cache.
     */
    private fun switchToChat(chatId: Int, anim: Boolean) {
        if (!Cache.hasChat(chatId)) {
            return
        }

        goBackToMainFragment()

        val chatFragment = ChatFragment()
        val args = Bundle()
        args.putInt("chatId", chatId)
        args.putInt("type", Cache.getChat(chatId)!!.type)
        args.putLong("lnum_third", Cache.getChat(chatId)!!.lNumThird)
        args.putInt("lnum_third_id", Cache.getChat(chatId)!!.lNumThirdId)
        args.putLong("lnum_own", Cache.getChat(chatId)!!.lNumOwn)
        args.putInt("lnum_own_id", Cache.getChat(chatId)!!.lNumOwnId)
        chatFragment?.arguments = args

        if (anim)
            addFragment(chatFragment, Anim.SLIDE_RIGHT_TO_LEFT)
        else
            addFragment(chatFragment, Anim.NONE)

    }

    private fun switchToCallInfo(calls: ArrayList<CocoCall>) {
        goBackToMainFragment()

        // The last call in the list is the reference. Calls with the same own and third number are
        // inserted at index 0, which reverses their order, so [A, B, C] becomes [C, B, A].
        val call = calls[calls.size-1]
        val callsSameNumber = ArrayList<CocoCall>()
        for(eachCall in calls) {
            if (eachCall.lNumOwn == call.lNumOwn && eachCall.lNumThird == call.lNumThird)
                callsSameNumber.add(0, eachCall)
        }

        val args = Bundle()
        args.putLong("lnum_third", call.lNumThird)
        args.putInt("lnum_third_id", call.lNumThirdId)
        args.putLong("lnum_own", call.lNumOwn)
        args.putInt("lnum_own_id", call.lNumOwnId)
        args.putSerializable("calls", callsSameNumber)

        val callInfoFragment = CallInfoFragment()
        callInfoFragment.arguments = args

        addFragment(callInfoFragment, Anim.NONE)
    }

    /**
     * Returns false without navigating when the contact is not in Cache; otherwise the contact
     * screen opens with its lNum, which must be non-null.
     */
    fun switchToContact(contactId: Int): Boolean {
        if (Cache.hasContact(contactId)) {
            val args = Bundle()
            args.putLong("lnum", Cache.getContact(contactId)!!.lNum!!)
            args.putInt("lnum_id", contactId)
            show(Transition.Contact(args))
            return true
        }
        return false
    }

    /**
     * Does nothing until backStack exists. While a call session is running, every MainFragment
     * found anywhere in the stack is told to show the button; otherwise it is told to hide it.
     */
    private fun maybeShowGoBackToCallButton() {
        if (backStack == null) {
            return
        }
        val isOnCall: Boolean = xmppConnectionServiceBound && xmppConnectionService.callAgent.runningSession != null
        for (i in backStack!!.indices) {
            val tag = backStack!!.elementAt(i)
            val frag = supportFragmentManager.findFragmentByTag(tag) as BaseFragment?
            if (frag is MainFragment) {
                frag.showGoBackToCallButton(isOnCall)
            }
        }
    }

    /**
     * Resets to the main screen, then slides up the chat picker carrying the shared text so the
     * user can choose where to send it.
     */
    private fun showContactListWithMessage(message: String) {
        goBackToMainFragment()

        val showContactsFragment = StartChatFragment()
        val args = Bundle()
        args.putString("message", message)
        args.putString("button_text", "Select")
        showContactsFragment.arguments = args

        addFragment(showContactsFragment, Anim.SLIDE_UP)
    }

    /**
     * Same as the text case, but carries the shared image URI as a string under "image_uri".
     */
    private fun showContactListWithImage(imageUri: Uri) {
        goBackToMainFragment()

        val showContactsFragment = StartChatFragment()
        val args = Bundle()
        args.putString("image_uri", imageUri.toString())
        args.putString("button_text", "Select")
        showContactsFragment.arguments = args

        addFragment(showContactsFragment, Anim.SLIDE_UP)
    }

    /**
     * checkImageExists is dereferenced with !!, so null throws. When it is true, the method
     * returns silently if no file exists at the URI's path. Cropping is turned off for chat
     * images, unlike the avatar path in onActivityResult.
     */
    fun showSelectedImage(chatId: Int, imageUri: Uri, checkImageExists: Boolean?) {

        if (checkImageExists!! && !File(imageUri.path!!).exists()) {
            return
        }

        val showSelectedImageFragment = ShowSelectedImageFragment()
        showSelectedImageFragment.setCropEnabled(false)
        val args = Bundle()
        args.putString("imageUri", imageUri.toString())
        args.putInt("chat_id", chatId)
        showSelectedImageFragment.arguments = args
        addFragment(showSelectedImageFragment, Anim.NONE)
    }


    /**
     * The activity is the listener, so the dialog's buttons arrive at onDialogPositiveClick and
     * onDialogNegativeClick, which read "action" and the ids from these args.
     */
    fun showNoticeDialog(tag: String, args: Bundle) {
        val dialog = NoticeDialog()
        dialog.setListener(this)
        dialog.arguments = args
        dialog.show(supportFragmentManager, tag)
    }

    fun thumbNailScaleAnimation(view: ImageView, chatId: Int, startPic: String) {


        view.isPressed = false

        // Requires the view's drawable to be a RoundCornerDrawable. The copy is cut from the
        // bitmap's top-left corner at the view's size, so the bitmap must be at least that large.
        var bmp = (view.drawable as RoundCornerDrawable).bitmap

        bmp = Bitmap.createBitmap(bmp, 0, 0, view.width, view.height)

        // for nice animation
        val options = ActivityOptions.makeThumbnailScaleUpAnimation(view, bmp, 0, 0)

        val intent = Intent(this, ImageGalleryActivity::class.java)
        intent.action = Intent.ACTION_VIEW
        intent.putExtra("chatId", chatId)
        intent.putExtra("startPic", startPic)

        // The gallery receives the chat id and the starting picture, and opens with a scale-up
        // from the tapped thumbnail.
        startActivity(intent, options.toBundle())
    }

    private fun loadTypefaces() {
        // Both fonts share one try block, so if the first fails the second is never loaded and
        // both fields stay null.
        try {

            emojiOneTypeface = Typeface.createFromAsset(assets, "fonts/emojionefont.ttf")
            iosTypeface = Typeface.createFromAsset(assets, "fonts/applecoloremoji.ttf")

        } catch (ignored: Exception) { }

    }

    fun attachImageToChat(chat: Int, uri: Uri, bubbleType: Int) {
        // Passes the chosen bubble type through, with null for the final argument.
        xmppConnectionService.attachImageToChat(chat, uri, bubbleType, null)
    }

    /**
     * Maps each transition to a new fragment and a fixed animation. Every case goes through
     * addFragment, so each one gets a tag on backStack and notifies the screen it covers.
     */
    fun show(t: Transition) {
        when(t){
            is Transition.Number -> addFragment(NumberFragment(), t.arguments, Anim.SLIDE_LEFT_TO_RIGHT)
            is Transition.Chat -> addFragment(ChatFragment(), t.arguments, Anim.SLIDE_RIGHT_TO_LEFT)
            is Transition.ImageMessage -> addFragment(ImageViewerFragment(), t.arguments, Anim.NONE)
            is Transition.Contact -> addFragment(ContactFragment(), t.arguments, Anim.SLIDE_RIGHT_TO_LEFT)
            is Transition.StartChat -> addFragment(StartChatFragment(), t.arguments, Anim.SLIDE_UP)
            is Transition.AddContact -> addFragment(AddContactFragment(), t.arguments, Anim.SLIDE_UP)
            is Transition.StartCall -> addFragment(StartCallFragment(), t.arguments, Anim.SLIDE_UP)
            is Transition.CallInfo -> addFragment(CallInfoFragment(), t.arguments, Anim.SLIDE_RIGHT_TO_LEFT)
            is Transition.End2EndEncryptionIdentity -> addFragment(End2EndEncryptionIdentityFragment(), t.arguments, Anim.SLIDE_RIGHT_TO_LEFT)
        }
    }

    /**
     * Only the codes handled in addFragment's when have an effect; NONE and FLIP_LEFT add the
     * fragment without custom animations.
     */
    abstract class Anim private constructor() {
        companion object {
            const val NONE = 0
            const val SLIDE_RIGHT_TO_LEFT = 1
            const val SLIDE_LEFT_TO_RIGHT = 2
            const val FLIP_LEFT = 3
            const val SLIDE_DOWN = 4
            const val SLIDE_UP = 5
            const val FADE_IN = 6
        }
    }
    /**
     * onActivityResult compares requestCode against these, so the same values must be used when
     * starting the picker, camera, recorder and avatar chooser.
     */
    abstract class Request private constructor() {
        companion object {
            const val CHOOSE_IMAGE = 515
            const val IMAGE_CAPTURE = 516
            const val RECORD_AUDIO = 517
            const val CHOOSE_AVATAR = 518
        }
    }
    /**
     * Read from the "action" integer in the dialog arguments by onDialogPositiveClick; any other
     * value does nothing.
     */
    abstract class DialogAction private constructor() {
        companion object {
            const val DELETE_NUMBER = 1
            const val DELETE_CONTACT = 2
            const val DELETE_CHAT = 3
            const val DELETE_MESSAGE = 4
            const val DELETE_CALL = 5

        }
    }
    /**
     * Compared against the intent's MIME type in handleViewIntent. INCOMING_CALL and HANG_UP have
     * no case there and fall through to link and share handling.
     */
    abstract class IntentType private constructor() {
        companion object {
            const val VIEW_CHAT = "evbevik.view_chat"
            const val VIEW_CHATS = "evbevik.view_chats"

            const val MAKE_CALL = "evbevik.make_call"
            const val VIEW_CALL = "evbevik.view_call"
            const val VIEW_CALLS = "evbevik.view_calls"

            const val INCOMING_CALL = "incoming_call"
            const val HANG_UP = "hang_up"
        }
    }
    /**
     * Extra keys read by handleViewIntent. CHAT and LNUM_THIRD_ID are cast to Int, LNUM_OWN and
     * LNUM_THIRD to Long, and CALL to an ArrayList of CocoCall.
     */
    abstract class IntentExtra private constructor() {
        companion object {
            const val CHAT = "chat" // Intent<Int>
            const val CALL = "call"

            const val LNUM_OWN = "lnum_own"
            const val LNUM_THIRD = "lnum_third"
            const val LNUM_OWN_ID = "lnum_own_id"
            const val LNUM_THIRD_ID = "lnum_third_id"

        }
    }
    /**
     * Each subclass only carries the argument bundle for its screen; show picks the fragment class
     * and animation.
     */
    sealed class Transition {
        class Number(val arguments: Bundle): Transition()
        class Chat(val arguments: Bundle): Transition()
        class ImageMessage(val arguments: Bundle?): Transition()
        class Contact(val arguments: Bundle): Transition()
        class StartChat(val arguments: Bundle): Transition()
        class AddContact(val arguments: Bundle? = null): Transition()
        class StartCall(val arguments: Bundle? = null): Transition()
        class CallInfo(val arguments: Bundle): Transition()
        class End2EndEncryptionIdentity(val arguments: Bundle): Transition()
    }

    override fun onDialogPositiveClick(dialog: DialogFragment) {
        val args = dialog.arguments
        if (args != null) {
            when (args.getInt("action")) {
                DialogAction.DELETE_NUMBER -> {
                    // Deletes the own avatar file first. If the number is active, it posts the
                    // avatar removal and sends an unregister IQ whose reply is not acted on. The
                    // number's chats, messages and files are deleted locally whether or not it was
                    // active.
                    val lNumId = args.getInt("lnum_id")
                    val number = Cache.getNumber(lNumId)

                    xmppConnectionService.fileBackend.deleteOwnAvatar(lNumId.toString())

                    if (number!!.isActive) {
                        xmppConnectionService.postAvatarDeleted(number.lNum, false)
                        val iq = CoconutStanzas.unregNumberIq(number.lNum!!)

                        xmppConnectionService.sendIq(iq, object : OnIqPacketReceived {
                            override fun onIqPacketReceived(packet: IqPacket) {
                                when (packet.type) {
                                    IqPacket.TYPE.RESULT -> {
                                    }
                                }
                            }
                        })
                    }
                    DataBaseUtils.deleteNumberChatsMessagesAndFiles(applicationContext, fileBackend, number)
                }
                DialogAction.DELETE_CONTACT -> {
                    val lNumId = args.getInt("lnum_id")
                    val contact = Cache.getContact(lNumId)

                    // A contact that is already gone ends the handler without any update.
                    if (contact == null){
                        return
                    }

                    // The contact row is not deleted. It is made silent, its names are blanked and
                    // its number association is cleared, then chat and call observers are notified
                    // so lists showing the contact refresh.
                    val contentValues = ContentValues()
                    contentValues.put("issilent", 1)
                    contentValues.put("firstname", "")
                    contentValues.put("lastname", "")
                    contentValues.put("associated_number_id", "")

                    contentResolver.update(Uri.parse(DataProvider.CONTENT_URI_CONTACTS.toString() + "/" + contact.id), contentValues, null, null)


                    contentResolver.notifyChange(DataProvider.CONTENT_URI_CHATS, null)
                    contentResolver.notifyChange(DataProvider.CONTENT_URI_CALLS, null)
                }
                DialogAction.DELETE_CHAT -> {
                    // Defaults to -1 when the dialog carried no chat id; the Cache result is
                    // passed on as is.
                    val chatId = args.getInt("chatId", -1)

                    val chat = Cache.getChat(chatId)
                    DataBaseUtils.deleteChatMessagesAndFiles(applicationContext, fileBackend, chat)
                }
                DialogAction.DELETE_MESSAGE -> {
                    val messageUuid = args.getString("messageUuid")
                    DataBaseUtils.deleteMessage(applicationContext, fileBackend, messageUuid)
                }
                DialogAction.DELETE_CALL -> {
                    // Each call in the dialog's list is deleted separately by its uuid.
                    val callsToDelete = args.getSerializable("calls") as ArrayList<CocoCall>
                    for (call in callsToDelete) {
                        DataBaseUtils.deleteCall(applicationContext, fileBackend, call.uuid)
                    }
                }
            }
        }
    }
    /**
     * Cancel only dismisses the dialog; nothing is deleted.
     */
    override fun onDialogNegativeClick(dialog: DialogFragment) {
        dialog.dismiss()
    }

}
