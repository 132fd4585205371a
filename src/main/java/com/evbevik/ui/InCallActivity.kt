/*
 * Runs the full-screen screen for one audio or video call, from ringing or dialing through the
 * call itself to the closing fade. Call data comes from the start intent or a saved bundle. Call
 * progress arrives as "action_call_event" broadcasts, which handleStateUpdate turns into
 * onNewState calls, while taps go through onClick to the service's callAgent. The state field,
 * hasVideo and videoFrontEnd are shared by all of these paths, so button visibility and renderer
 * placement follow whichever state was set last. Video renderers switch between full-screen and
 * small frames by trading places in the view hierarchy, and closing goes through close(), which
 * releases the proximity wake lock before finishing.
 */
package com.evbevik.ui

import android.Manifest
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.BounceInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.Chronometer
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.evbevik.R
import com.evbevik.entities.Account
import com.evbevik.entities.Number
import com.evbevik.gui.StateButton
import com.evbevik.gui.StyleButton
import com.evbevik.persistence.Cache
import com.evbevik.phone.CallAgent
import com.evbevik.phone.Session
import com.evbevik.utils.AppUtils
import com.evbevik.utils.AppUtils.PermissionRequestCode
import com.evbevik.utils.CoconutUtils
import com.evbevik.utils.MediaUtils
import com.evbevik.webrtc.Camera
import com.evbevik.webrtc.MediaType
import com.evbevik.webrtc.PreviewSession
import com.evbevik.webrtc.VideoFrontEnd
import com.evbevik.webrtc.VideoFrontEnd.Presentation
import com.evbevik.webrtc.WebRTCRenderer

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import kotlin.math.max

import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer

/**
 * Handles clicks on its own buttons through onClick. It implements the camera listener callbacks
 * with empty bodies, so camera switches and connection status changes do not alter this screen.
 */
class InCallActivity : XmppActivity(), View.OnClickListener, Camera.CameraEventListener {

    private val TAG = "InCallActivity"

    /**
     * Values of the "perform" extra. onBackendConnected compares that extra with
     * HANG_UP.toString() to end the call without any user tap.
     */
    enum class IntentExtra {
        HANG_UP
    }

    private var powerManager: PowerManager? = null
    private var avatarView: ScalableImageView? = null
    private var speakerBtn: StateButton? = null
    private var muteBtn: StateButton? = null
    private var camOffBtn: StateButton? = null
    private var switchCamBtn: StyleButton? = null
    private var addVideoBtn: StyleButton? = null
    /**
     * Current call phase as this screen sees it. It is set from the intent or bundle and
     * afterwards only by onNewState, and onClick checks it so each button acts only in its
     * matching phase.
     */
    internal var state: Session.State? = null
    private var acceptBtn: StyleButton? = null
    private var hangupBtn: StyleButton? = null
    /**
     * Chooses between the video and audio layouts in createView and setupActionBar. addVideo sets
     * it to true when video is added to a running audio call.
     */
    private var hasVideo = false
    /**
     * The own and remote numbers in long form. They are keys for Cache lookups and are shown to
     * the user after conversion with CoconutUtils.lnum_to_snum and Number.hyphenStyle.
     */
    private var lnumOwn: Long = 0L
    private var lnumThird: Long = 0L
    /**
     * Contact id found from lnumThird in onCreate when there is no saved bundle. setupAvatar uses
     * it both for the contact lookup and as the bitmap key.
     */
    private var lnumThirdId: Int = 0
    private var fullnameThird: String? = null
    private var categoryTV: TextView? = null
    private var callerNameTV: TextView? = null
    private var stopWatch: Chronometer? = null
    private var duration: TextView? = null
    /**
     * Chronometer base in SystemClock.elapsedRealtime() milliseconds. A value of 0 means the call
     * has not been answered yet, so resumeTimer does nothing.
     */
    private var startTime: Long = 0L
    private var muted: Boolean = false
    private var speakerOn: Boolean = false
    private var videoPaused: Boolean = false
    private var proximityWakeLockLevel = 0x00000020
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * When true, close() calls finishAffinity instead of finish, closing the activities that share
     * this task affinity as well.
     */
    private var closeAllWhenFinishing: Boolean = false
    /**
     * Camera preview shown for an incoming video call before it is accepted. It is non-null only
     * between startPreview and stopPreview, and startPreview ignores a second session while one is
     * held.
     */
    private var previewSession: PreviewSession? = null

    private var videoDialog: View? = null
    private var cancelVideoInvite: Button? = null
    private var acceptVideoInvite: Button? = null
    private var declineVideoInvite: Button? = null

    private var videoFrontEnd: VideoFrontEnd? = null
    private var localRenderer: WebRTCRenderer? = null
    private var remoteRenderer: WebRTCRenderer? = null
    /**
     * Created lazily on first access, which is the first time a renderer is given a touch
     * listener. Local and remote each get their own listener instance, both sized from
     * reducedFrame().
     */
    private val localTouchedListener: OnRendererTouchListener by lazy {
        OnRendererTouchListener(reducedFrame(), displayMetrics, this)
    }
    private val remoteTouchedListener: OnRendererTouchListener by lazy {
        OnRendererTouchListener(reducedFrame(), displayMetrics, this)
    }

    /**
     * Guards toggleVisibility. It is true while a slide animation runs, so taps during the 300 ms
     * animation are ignored; buttonsHidden records the direction of the last toggle.
     */
    private var buttonsAnimating = false
    private var buttonsHidden = false

    /* restore activity state */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only ACTION_VIEW intents replace the call fields, using the same keys as onCreate.
        // "state", "lnum_own" and "lnum_third" must be present because they are read through
        // extras!! and hard casts. The contact name and id are not refreshed, and the view is not
        // rebuilt here.
        val action = intent.action
        if (Intent.ACTION_VIEW == action) {
            state = Session.State.from((intent.extras!!.get("state") as Int))
            hasVideo = intent.getBooleanExtra("hasVideo", false)
            lnumOwn = (intent.extras!!.get("lnum_own") as Long)
            lnumThird = (intent.extras!!.get("lnum_third") as Long)
            startTime = intent.getLongExtra("start_time", 0)
            speakerOn = intent.getBooleanExtra("speaker", false)
            muted = intent.getBooleanExtra("mute", false)
            videoPaused = intent.getBooleanExtra("videoPaused", false)
            closeAllWhenFinishing = intent.getBooleanExtra("close_all_when_finishing", false)
        }
        // Stored as the activity's intent so that onBackendConnected later reads the "perform"
        // extra of this newest intent, for example a hang-up request.
        setIntent(intent)
    }

    /* save activity state */
    override fun onSaveInstanceState(bundle: Bundle) {
        // A null state is written as 0. Several keys here differ from the start-intent keys
        // ("lnumOwn" versus "lnum_own"), but they match what onCreate and onRestoreInstanceState
        // read back.
        bundle.putInt("state", state?.toInt()?:0)
        bundle.putBoolean("hasVideo", hasVideo)
        bundle.putLong("lnumOwn", lnumOwn)
        bundle.putLong("lnumThird", lnumThird)
        bundle.putInt("lnumThirdId", lnumThirdId)
        bundle.putString("fullnameThird", fullnameThird)
        bundle.putLong("startTime", startTime)
        bundle.putBoolean("speaker", speakerOn)
        bundle.putBoolean("mute", muted)
        bundle.putBoolean("videoPaused", videoPaused)
        bundle.putBoolean("close_all_when_finishing", closeAllWhenFinishing)
        super.onSaveInstanceState(bundle)
    }

    /* restore activity state */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Reads the same fields onCreate already took from the bundle, so they are written again
        // after the view was built. The view itself is not refreshed here.
        state = Session.State.from((savedInstanceState.getInt("state")))
        hasVideo = savedInstanceState.getBoolean("hasVideo", false)
        lnumOwn = savedInstanceState.getLong("lnumOwn")
        lnumThird = savedInstanceState.getLong("lnumThird")
        lnumThirdId = savedInstanceState.getInt("lnumThirdId")
        fullnameThird = savedInstanceState.getString("fullnameThird")
        startTime = savedInstanceState.getLong("startTime")
        speakerOn = savedInstanceState.getBoolean("speaker", false)
        muted = savedInstanceState.getBoolean("mute", false)
        videoPaused = savedInstanceState.getBoolean("videoPaused", false)
        closeAllWhenFinishing = savedInstanceState.getBoolean("close_all_when_finishing", false)
    }

    /**
     * Order matters here. Call fields come from the intent first and are then overridden by a
     * saved bundle. Caches are initialised before any Cache lookup. setupActionBar and createView
     * run last because they read hasVideo, state and the names.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // init state from start intent
        val action = intent.action
        if (action != null) {
            if (Intent.ACTION_VIEW == action) {
                state = Session.State.from((intent.extras!!.get("state") as Int))
                hasVideo = intent.getBooleanExtra("hasVideo", false)
                lnumOwn = (intent.extras!!.get("lnum_own") as Long)
                lnumThird = (intent.extras!!.get("lnum_third") as Long)
                startTime = intent.getLongExtra("start_time", 0)
                speakerOn = intent.getBooleanExtra("speaker", false)
                muted = intent.getBooleanExtra("mute", false)
                videoPaused = intent.getBooleanExtra("videoPaused", false)
                closeAllWhenFinishing = intent.getBooleanExtra("close_all_when_finishing", false)
            }
        }

        // Cache and Account are initialised before the contact lookup below and before createView
        // reads names and numbers from Cache.
        Cache.reinit(applicationContext)
        Account.init(applicationContext)

        // restore state from bundle
        if (savedInstanceState != null) {
            // A saved bundle wins over the intent, so a recreated screen keeps the phase, timer
            // base and toggles it had, not those of the original launch.
            state = Session.State.from((savedInstanceState.getInt("state")))
            hasVideo = savedInstanceState.getBoolean("hasVideo", false)
            lnumOwn = savedInstanceState.getLong("lnumOwn")
            lnumThird = savedInstanceState.getLong("lnumThird")
            lnumThirdId = savedInstanceState.getInt("lnumThirdId")
            fullnameThird = savedInstanceState.getString("fullnameThird")
            startTime = savedInstanceState.getLong("startTime")
            speakerOn = savedInstanceState.getBoolean("speaker", false)
            muted = savedInstanceState.getBoolean("mute", false)
            videoPaused = savedInstanceState.getBoolean("videoPaused", false)
            closeAllWhenFinishing = savedInstanceState.getBoolean("close_all_when_finishing", false)
        } else {
            // set up data for the UI
            val contact = Cache.getActiveContact(lnumThird)!!
            // The contact for lnumThird must exist in Cache, or the !! on the lookup throws and
            // the activity fails to start. Its id and full name are copied into fields, so the
            // saved bundle can restore them without another lookup.
            lnumThirdId = contact.id
            fullnameThird = contact.fullName
        }

        powerManager = this.getSystemService(Context.POWER_SERVICE) as PowerManager

        // proximity wake lock
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The proximity screen-off level is used when the platform reports support for it.
            // Otherwise the lock is created with the value held in proximityWakeLockLevel, which is
            // left unchanged on this path.
            wakeLock = if (powerManager!!.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                powerManager!!.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, localClassName)
            } else {
                powerManager!!.newWakeLock(proximityWakeLockLevel, localClassName)
            }
        } else {
            try {
                // On older platforms the proximity level is looked up by reflection. If the lookup
                // throws, proximityWakeLockLevel keeps its initial value and the lock below is
                // created with that.
                proximityWakeLockLevel = PowerManager::class.java.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null)
            } catch (ignored: Throwable) {
            }
            wakeLock = powerManager!!.newWakeLock(proximityWakeLockLevel, localClassName)
        }

        // The lock is acquired without a timeout. close(), onBackPressed() and onDestroy() each
        // check isHeld before releasing it, so it is not released twice.
        if (wakeLock != null && !wakeLock!!.isHeld) {
            wakeLock!!.acquire()
        }

        // hide the action bar
        this.setupActionBar()
        // keep the screen on during the call
        window.addFlags(
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        // From O_MR1 on, the activity methods take over from the window flags used in the else
        // branch for turning the screen on, showing over the lock screen and dismissing it.
        // requestDismissKeyguard gets no callback, so the outcome of the dismissal is not
        // observed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true)
            setShowWhenLocked(true)
            (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).requestDismissKeyguard(this, null)
        } else {
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            )
        }
        // Built last so that hasVideo, state and the contact name set above are in place when the
        // layout is chosen.
        this.createView()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Restarts the chronometer from the stored start time when the screen returns. Before the
        // call is answered, startTime is 0 and this does nothing.
        resumeTimer()
        // If the service is bound and no session is running any more, the call ended while the
        // screen was away, so the screen closes at once.
        if (xmppConnectionServiceBound) {
            if (xmppConnectionService.callAgent.runningSession == null) {
                this.close()
            }
        }
    }

    override fun onStop() {
        // While the screen is invisible, the renderers are taken out of their parents and the
        // camera preview is stopped. setupRenderers inserts the renderers again later, and another
        // preview needs a new PreviewSession because stopPreview clears the field.
        detachRenderers()
        stopPreview()
        super.onStop()
    }

    override fun onDestroy() {
        // The receiver was registered on the application context, so it has to be removed here or
        // it would outlive the activity. unregisterCallReceiver swallows the error thrown when it
        // is not registered.
        unregisterCallReceiver(callEventReceiver)

        // wakelock: should have been released already
        if (wakeLock?.isHeld == true) {
            wakeLock!!.release()
        }
        // shutdownNow drops delayed tasks that have not started, so a close scheduled by
        // onNewState does not run after destruction.
        worker.shutdownNow()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // The receiver is not exported, so only broadcasts from inside this app deliver call
        // events. It stays registered while the activity is stopped; the one left from an earlier
        // onStart() is removed first, so each event is delivered once.
        unregisterCallReceiver(callEventReceiver)
        ContextCompat.registerReceiver(
                applicationContext,
                callEventReceiver,
                IntentFilter("action_call_event"),
                ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /*=================================================================*/
    /* UI SETUP ROUTINES                                               */
    /*=================================================================*/

    private fun createView() {
        // Must run after the call fields are set. The label choice, the button states, the audio
        // or video setup and the first onNewState all read them.
        setContentView(R.layout.incall_layout)

        /* button initialization */
        acceptBtn = StyleButton(findViewById(R.id.incall_accept_call), this.applicationContext,
                                R.drawable.bg_circle_green,
                                R.drawable.bg_circle_white_transparent,
                                R.drawable.bg_circle_white_transparent)
        hangupBtn = StyleButton(findViewById(R.id.incall_hangup), this.applicationContext,
                                R.drawable.bg_circle_red,
                                R.drawable.bg_circle_white_transparent,
                                R.drawable.bg_circle_white_transparent)

        // Speaker, mute and camera-off are two-state buttons. State 1 means on, muted or paused,
        // as set from the booleans further down.
        speakerBtn = StateButton(findViewById(R.id.incall_speaker), this.applicationContext,
                                 R.drawable.bg_circle_transparent,
                                 R.drawable.bg_circle_white_transparent)
        addVideoBtn = StyleButton(findViewById(R.id.incall_add_video), this.applicationContext,
                                  R.drawable.bg_circle_transparent,
                                  R.drawable.bg_circle_white_transparent,
                                  R.drawable.bg_circle_transparent)
        muteBtn = StateButton(findViewById(R.id.incall_mic_off), this.applicationContext,
                              R.drawable.bg_circle_transparent,
                              R.drawable.bg_circle_white_transparent)
        switchCamBtn = StyleButton(findViewById(R.id.incall_switch_camera), this.applicationContext,
                                   R.drawable.bg_circle_transparent,
                                   R.drawable.bg_circle_white_transparent,
                                   R.drawable.bg_circle_transparent)
        camOffBtn = StateButton(findViewById(R.id.incall_camera_off), this.applicationContext,
                                R.drawable.bg_circle_transparent,
                                R.drawable.bg_circle_white_transparent)

        /* video invitation controls */
        videoDialog = findViewById(R.id.incall_add_video_dialog)
        cancelVideoInvite = findViewById(R.id.incall_cancel_video)
        acceptVideoInvite = findViewById(R.id.incall_accept_video)
        declineVideoInvite = findViewById(R.id.incall_decline_video)

        /* label: name display */
        categoryTV = findViewById(R.id.incall_category)
        // hide one of the name labels -> visual adjustments depending on call type
        if (hasVideo) {
            // For video the second name label is used and the first is hidden; for audio it is the
            // reverse, so callerNameTV points at the label that stays visible in both cases.
            findViewById<View>(R.id.incall_caller).visibility = GONE
            callerNameTV = findViewById(R.id.incall_caller2)
        } else {
            findViewById<View>(R.id.incall_caller2).visibility = GONE
            callerNameTV = findViewById(R.id.incall_caller)
        }

        speakerBtn!!.setState(if (speakerOn) 1 else 0)
        muteBtn!!.setState(if (muted) 1 else 0)
        camOffBtn?.setState(if (videoPaused) 1 else 0)
        this.callerNameTV!!.text = callerName()
        this.categoryTV!!.text = categoryName()
        // The video invitation dialog starts hidden. showVideoDialogOutgoing and
        // showVideoDialogIncoming reveal it, and hideVideoDialog sets it GONE after its fade.
        videoDialog?.visibility = GONE

        // The call-type setup runs before onNewState, so onNewState can hide or enable the
        // controls that the setup made visible.
        if (hasVideo) {
            setupForVideoCall()
        } else {
            setupForAudioCall()
        }
        state?.let { onNewState(it) }

        // Accept, hang-up and mute are wired here for both call types. Speaker and add-video
        // listeners are set only in setupForAudioCall, and the camera button listeners only in
        // setupForVideoCall.
        acceptBtn!!.setOnClickListener(this)
        hangupBtn!!.setOnClickListener(this)
        muteBtn!!.setOnClickListener(this)

        cancelVideoInvite?.setOnClickListener(this)
        acceptVideoInvite?.setOnClickListener(this)
        declineVideoInvite?.setOnClickListener(this)
    }

    /**
     * A contact marked isSilent shows its hyphen-styled number followed by the unknown label.
     * Otherwise the stored full name is shown, or the hyphen-styled number alone when there is no
     * name.
     */
    private fun callerName(): String {
        val activeContact = Cache.getActiveContact(lnumThird)
        val name = if (activeContact != null && activeContact.isSilent) {
            Number.hyphenStyle(CoconutUtils.lnum_to_snum(lnumThird)) +
                    " " + getString(R.string.unknown_in_par)
        } else if (fullnameThird.isNullOrEmpty() || fullnameThird == "") {
            Number.hyphenStyle(CoconutUtils.lnum_to_snum(lnumThird))
        } else {
            fullnameThird!!
        }
        return name
    }

    private fun categoryName(): String{
        // The own number must be in Cache, or the !! throws. Its category is shown when set, and
        // otherwise the own number in hyphen style.
        val own = Cache.getActiveNumber(lnumOwn)!!
        return own.category.let{
            if (it.isNullOrEmpty() || it == "") {
                Number.hyphenStyle(CoconutUtils.lnum_to_snum(lnumOwn))
            } else {
                it!!
            }
        }
    }

    /**
     * Audio layout: add-video and speaker are active, and the camera buttons and both renderer
     * views are hidden. The avatar is loaded, and the timer resumes only if startTime was already
     * set.
     */
    private fun setupForAudioCall() {
        // call state description
        findViewById<TextView>(R.id.incall_call_description).apply {
            text = getString(R.string.coconut_audio_call)
        }
        // audio buttons enabled, video buttons disabled
        addVideoBtn!!.view?.visibility = VISIBLE
        addVideoBtn!!.setOnClickListener(this)
        speakerBtn!!.setOnClickListener(this)
        switchCamBtn?.view?.visibility = GONE
        camOffBtn?.view?.visibility = GONE
        // disable video elements of the view
        val localRenderer = findViewById<View>(R.id.localRenderer)
        val remoteRenderer = findViewById<View>(R.id.remoteRenderer)
        // The renderer views are only hidden, not removed. When video is added, setupRenderers
        // looks them up by id and replaces them at the same index in their parents.
        localRenderer.visibility = View.INVISIBLE
        remoteRenderer.visibility = View.INVISIBLE
        // set time
        setupAvatar()
        setupTimer()
        resumeTimer()
    }

    /**
     * Video layout: the info block moves down, and the description is hidden unless the call is
     * ringing. Speaker and add-video give way to camera switch and camera-off, and the timer is
     * hidden. The speaker is switched on unless headphones are in use; speakerOn is not updated by
     * that step.
     */
    private fun setupForVideoCall() {
        // call state description
        val description: TextView = findViewById<TextView>(R.id.incall_call_description).apply {
            text = getString(R.string.coconut_video_call)
        }
        val infoWrapperView: RelativeLayout = findViewById(R.id.incall_info_wrapper)
        val infoWrapperLayout = (infoWrapperView.layoutParams) as RelativeLayout.LayoutParams
        // Margins and the bottom padding height are raw pixel values, not dp, so their size on
        // screen depends on the device density.
        infoWrapperLayout.setMargins(0, 160, 0, 0)
        infoWrapperView.layoutParams = infoWrapperLayout
        if (state != Session.State.Incoming) {
            description.visibility = View.INVISIBLE
        }
        // bottom padding
        val wrapper: RelativeLayout = findViewById(R.id.incall_bottom_padding)
        val wrapperlayout = (wrapper.layoutParams) as RelativeLayout.LayoutParams
        wrapperlayout.height = 80
        wrapper.layoutParams = wrapperlayout
        // audio controls disabled, video controls enabled
        speakerBtn?.view?.visibility  = GONE
        addVideoBtn?.view?.visibility = GONE
        switchCamBtn?.view?.visibility = VISIBLE
        camOffBtn?.view?.visibility = VISIBLE
        camOffBtn?.setEnabled(state == Session.State.InCall)  // camera toggle only usable while in call
        switchCamBtn?.setOnClickListener(this)
        camOffBtn?.setOnClickListener(this)
        // switch to speaker unless headphones are used
        maybeSetSpeakersOn()
        // avatar
        setupAvatar()
        // hide timer
        hideTimer()
    }

    /**
     * Any exception thrown while reading the event name, converting it with CallEvent.from or
     * handling it is swallowed, which leaves the screen as it was.
     */
    private fun onCallEventReceived(intent: Intent) {
        try {
            val eventName = intent.getStringExtra("extra_call_event")
            if (eventName != null) {
                handleStateUpdate(CallAgent.CallEvent.from(eventName))
            }
        } catch (e: Exception) {}
    }

    /**
     * Maps each broadcast event onto the UI. Accepted starts the timer and moves to InCall, Ended
     * goes to handleEndCall, and the video invitation events open, close or act on the invitation
     * dialog. Events not listed here are ignored.
     */
    private fun handleStateUpdate(event: CallAgent.CallEvent) {
        if (event is CallAgent.CallEvent.Accepted) {
            // The timer starts before onNewState, so startTime holds the moment of answering;
            // resumeTimer later continues from it.
            startTimer()
            onNewState(Session.State.InCall, event)
            updateConnectionStatusInfo(event)
        } else if (event is CallAgent.CallEvent.Connecting) {
            updateConnectionStatusInfo(event)
        } else if (event is CallAgent.CallEvent.Ended) {
            handleEndCall(event.reason)
        } else if (event is CallAgent.CallEvent.VideoNotSupported) {
            hideVideoDialog()
            val text = getString(R.string.video_not_supported)
            // The dialog has an empty title, and its only button dismisses it with no further
            // action.
            AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(text)
                .setNegativeButton(getString(R.string.ok), null)
                .show()
        } else if (event is CallAgent.CallEvent.VideoInvitation) {
            showVideoDialogIncoming()
        } else if (event is CallAgent.CallEvent.VideoInvitationCanceled) {
            hideVideoDialog()
        } else if (event is CallAgent.CallEvent.VideoInvitationAccepted) {
            hideVideoDialog()
            // When the remote side accepts this side's invitation, video is added here the same
            // way as when this side accepts an invitation.
            addVideo()
        } else if (event is CallAgent.CallEvent.VideoInvitationDeclined) {
            hideVideoDialog()
        }
    }

    /**
     * The bar buttons are disabled for every end reason. Only a local or remote hang-up moves to
     * Ended and closes the screen; any other reason leaves the screen open with the reason shown
     * in red and the state unchanged.
     */
    private fun handleEndCall(reason: CallAgent.EndCallReason) {
        disableBarButtons()

        when (reason) {
            CallAgent.EndCallReason.LocalHangup,
            CallAgent.EndCallReason.RemoteHangup -> {
                onNewState(Session.State.Ended)
            }
            else -> {
                // show the reason
                updateConnectionStatusInfo(CallAgent.CallEvent.Ended(reason))
            }
        }
    }

    /**
     * @param state: the given new state
     * @param event: info for state change, defaults to null
     */
    private fun onNewState(state: Session.State, event: CallAgent.CallEvent? = null) {
        // The field is set first, so taps and later checks see the new phase even for states that
        // this when block does not handle.
        this.state = state
        when (state) {
            // caller active
            // callee has not yet responded
            Session.State.Outgoing -> {
                this.acceptBtn!!.view!!.visibility = GONE
                this.hangupBtn!!.view!!.visibility = VISIBLE
            }
            // incoming call
            // not yet answered
            Session.State.Incoming -> {
                this.acceptBtn!!.view!!.visibility = VISIBLE
                this.hangupBtn!!.view!!.visibility = VISIBLE
            }
            // callee has picked up
            // => default audio-call state
            Session.State.InCall -> {
                this.acceptBtn!!.view!!.visibility = GONE
                this.hangupBtn!!.view!!.visibility = VISIBLE
                this.speakerBtn!!.setState(if (speakerOn) 1 else 0)
                this.muteBtn!!.setState(if (muted) 1 else 0)
                // enable add-video button now that we are 'in-call'
                if (hasVideo) {
                    findViewById<View>(R.id.incall_call_description).visibility = View.INVISIBLE
                    avatarView?.visibility = GONE
                    camOffBtn?.setEnabled(true)

                    // Only an Accepted event shrinks the local view and attaches tap and drag
                    // handling. Entering InCall by accepting locally passes no event, so the
                    // renderers stay as setupRenderers placed them.
                    if (event is CallAgent.CallEvent.Accepted) {
                        reduceLocalRenderer()
                        // video_layout: onclick - switch frames
                        localRenderer?.setOnClickListener {
                            localRendererTapped()
                        }
                        // video_layout; swipe to move video frames around
                        localRenderer?.setOnTouchListener(localTouchedListener)
                        // Only the small renderer gets the drag listener; the full-screen remote
                        // one has its listener cleared.
                        remoteRenderer?.setOnTouchListener(null)
                    }
                } else {
                    addVideoBtn?.setEnabled(true)
                }
            }
            Session.State.Ended -> {
                // visual feedback that call is being terminated
                val animation = AnimationUtils.loadAnimation(applicationContext, R.anim.fade_to_50)
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        close()
                    }

                })
                // For an audio call with an avatar, the screen closes when the avatar's fade ends.
                // Otherwise close() runs one second later on the worker thread.
                if (avatarView != null && !hasVideo) {
                    avatarView!!.startAnimation(animation)
                } else {
                    // close activity after a short delay
                    worker.schedule(Runnable { this.close() }, 1, TimeUnit.SECONDS)
                }
            }
            else -> {}
        }
    }

    /**
     * Connecting shows a white notice and Accepted hides it. Ended shows the reason in red, and
     * reasons not listed produce an empty red label.
     */
    private fun updateConnectionStatusInfo(event: CallAgent.CallEvent) {
        if (event is CallAgent.CallEvent.Connecting) {
            val connecting = getString(R.string.call_connecting)
            setConnectionStatusInfo(connecting, Color.WHITE)
        } else if (event is CallAgent.CallEvent.Accepted) {
            hideConnectionStatusInfo()
        } else if (event is CallAgent.CallEvent.Ended) {
            val errorString = when (event.reason) {
                CallAgent.EndCallReason.CallsNotSupported -> "Participant cannot receive calls."
                CallAgent.EndCallReason.MediaInitializationError -> "Initialization error."
                CallAgent.EndCallReason.RemoteBusy -> getString(R.string.participant_busy)
                CallAgent.EndCallReason.RemoteDeclined -> getString(R.string.call_was_declined)
                CallAgent.EndCallReason.Timeout -> getString(R.string.call_connection_timeout)
                CallAgent.EndCallReason.IceFailed -> getString(R.string.call_connection_failed)
                else -> "" // fail silently
            }
            setConnectionStatusInfo(errorString, Color.RED)
        }
    }

    private fun setConnectionStatusInfo(msg: String, color: Int) {
        // The status view must exist in the layout. It is made visible on every call here, so an
        // earlier hide is undone.
        findViewById<TextView>(R.id.incall_connection_status)!!.apply {
            visibility = View.VISIBLE
            text = msg
            setTextColor(color)
        }
    }

    private fun hideConnectionStatusInfo() {
        findViewById<TextView>(R.id.incall_connection_status)!!.apply {
            visibility = View.INVISIBLE
        }
    }

    /**
     * Only looks up the chronometer and its label. Nothing ticks until startTimer or resumeTimer
     * runs.
     */
    private fun setupTimer() {
        stopWatch = findViewById(R.id.chrono)
        duration = findViewById(R.id.duration)
    }

    /**
     * The views are looked up here as well because video calls never call setupTimer, and
     * resumeTimer dereferences stopWatch with !!.
     */
    private fun hideTimer() {
        stopWatch = findViewById(R.id.chrono)
        duration = findViewById(R.id.duration)

        stopWatch!!.visibility = GONE
        duration!!.visibility = GONE
    }

    private fun startTimer() {
        // startTime and the chronometer base share the elapsedRealtime clock, so the tick
        // difference is the time since answering. Because startTime goes into the saved bundle,
        // the count continues after recreation.
        startTime = SystemClock.elapsedRealtime()
        stopWatch!!.base = startTime
        stopWatch!!.setOnChronometerTickListener { chronometer ->
            val time = (SystemClock.elapsedRealtime() - chronometer.base) / 1000
            // Worked example: 125 s gives minutes 2 and seconds 5, shown as 02:05. Minutes are not
            // wrapped into hours, so 75 minutes shows as 75:00.
            val minutes = time / 60
            val seconds = time % 60

            var stopTxt = if (minutes < 10) "0" else ""
            stopTxt += "$minutes:"
            stopTxt += (if (seconds < 10) "0" else "") + "$seconds"

            duration!!.text = stopTxt
        }

        stopWatch!!.start()
    }

    private fun resumeTimer() {
        // Returns while the call is unanswered. Otherwise counting continues from the stored base,
        // so the label shows the total call time rather than the time since resume.
        if (startTime == 0L) {
            return
        }
        stopWatch!!.base = startTime
        stopWatch!!.setOnChronometerTickListener { chronometer ->
            val time = (SystemClock.elapsedRealtime() - chronometer.base) / 1000
            val minutes = time / 60
            val seconds = time % 60

            var stopTxt = if (minutes < 10) "0" else ""
            stopTxt += "$minutes:"
            stopTxt += (if (seconds < 10) "0" else "") + "$seconds"

            duration!!.text = stopTxt
        }

        stopWatch!!.start()
    }

    /**
     * Called at every call end. Accept and hang-up are not touched here.
     */
    private fun disableBarButtons() {
        speakerBtn?.setEnabled(false)
        muteBtn?.setEnabled(false)
        addVideoBtn?.setEnabled(false)
        switchCamBtn?.setEnabled(false)
        camOffBtn?.setEnabled(false)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.incall_accept_call -> {
                // Accepting is honoured only while ringing. tryAcceptIncomingCall moves the state
                // to InCall, so a second tap does nothing.
                if (this.state === Session.State.Incoming) {
                    this@InCallActivity.tryAcceptIncomingCall()
                }
            }
            R.id.incall_hangup -> {
                // A ringing call is rejected as LocalDeclined, and any other call is ended. The
                // screen then moves to Ended at once, without waiting for the agent's Ended
                // broadcast.
                if (this.state === Session.State.Incoming) {
                    xmppConnectionService.callAgent.rejectIncomingCall(CallAgent.EndCallReason.LocalDeclined)
                } else {
                    xmppConnectionService.callAgent.endCurrentCall()
                }
                this.onNewState(Session.State.Ended)
            }
            R.id.incall_mic_off -> {
                if (this.state === Session.State.InCall) {
                    // The new mute value is kept only if the agent reports success. Otherwise the
                    // field and the button keep their old values.
                    val targetState = !muted
                    val success = xmppConnectionService.callAgent.pauseAudioSending(targetState)
                    if (success) { // all good
                        muted = targetState
                        this.muteBtn!!.setState(if (muted) 1 else 0)
                    }
                }
            }
            R.id.incall_speaker -> {
                val phone = xmppConnectionService.callAgent.phone
                // Button state 0 means off, so a tap requests the opposite. speakerOn takes
                // whatever setSpeakerOn returns, and the button follows it.
                speakerOn = phone.setSpeakerOn(this.speakerBtn!!.state == 0)
                this.speakerBtn!!.setState(if (speakerOn) 1 else 0)
            }
            // audio -> video button push: offer video
            R.id.incall_add_video -> {
                if (this.state === Session.State.InCall) {
                    tryAddVideo()
                }
            }
            R.id.incall_switch_camera -> {
                // Before acceptance the camera belongs to the preview session, and afterwards to
                // the front end. The flip goes to whichever exists; with neither, the tap does
                // nothing.
                if (videoFrontEnd != null) {
                    videoFrontEnd!!.camera.flip()
                } else {
                    previewSession?.camera?.flip()
                }
            }
            R.id.incall_camera_off -> {
                if (this.state === Session.State.InCall) {
                    // Same success rule as mute: videoPaused and the button change only when the
                    // agent agrees to pause or resume video sending.
                    val targetState = !videoPaused
                    val success = xmppConnectionService.callAgent.pauseVideoSending(targetState)
                    if (success) {
                        videoPaused = targetState
                        this.camOffBtn!!.setState(if (videoPaused) 1 else 0)
                    }
                }
            }
            R.id.incall_cancel_video -> {
                // Withdraws this side's own invitation. Decline, further down, answers the other
                // side's invitation instead.
                xmppConnectionService.callAgent.cancelAddVideo()
                hideVideoDialog()
            }
            R.id.incall_accept_video -> {
                tryAcceptVideo()
            }
            R.id.incall_decline_video -> {
                xmppConnectionService.callAgent.refuseAddVideoInvite()
                hideVideoDialog()
            }
        }
    }

    /*=================================================================*/
    /* ACTIONS                                                         */
    /*=================================================================*/

    /* accepts the incoming call once the call permissions are granted */
    internal fun tryAcceptIncomingCall() {

        // full call permission checks
        if (AppUtils.askForAllCallPermissions(this, hasVideo,
                        AppUtils.PermissionRequestCode.AcceptIncomingCall)) {
            // A true result from askForAllCallPermissions means permissions were requested.
            // Acceptance then waits for onRequestPermissionsResult, which calls this method again.
            return
        }

        // video call resource initialization
        if (hasVideo) {
            // The camera direction is read before stopPreview clears previewSession. A missing
            // preview, or direction NONE, falls back to the front camera.
            val cameraDirection = previewSession?.camera?.activeDirection.let {
                if (it == null || it === Camera.Direction.NONE) {
                    Camera.Direction.FRONT
                } else {
                    it
                }
            }
            // The preview is stopped before the call's front end is built on the same layout
            // renderer views.
            stopPreview()
            val end = this.generateVideoFrontEndAndSetupRenderers(cameraDirection)
            // accept incoming stream
            xmppConnectionService.callAgent.answerPhone(MediaType.Video (end!!))
        // Audio
        } else {
            val end = VideoFrontEnd(this.xmppConnectionService, null)
            // accept incoming stream
            xmppConnectionService.callAgent.answerPhone(MediaType.Audio (end))
        }

        // The screen moves to InCall locally without an event, so the steps in onNewState reserved
        // for Accepted, such as reducing the local view, are skipped here.
        onNewState(Session.State.InCall)
    }

    private fun tryAddVideo() {
        // Same permission gate as for accepting a call, with video always included. The outgoing
        // dialog with its cancel button appears only when the agent reports that the invitation
        // was started.
        if (AppUtils.askForAllCallPermissions(this, true,
                        AppUtils.PermissionRequestCode.SendVideoInvite)) {
            return
        }
        // proceed
        if (xmppConnectionService.callAgent.tryAddVideo()) {
            showVideoDialogOutgoing()
        }
    }

    private fun tryAcceptVideo() {
        // Once permissions are in place, this accepts the other side's invitation, hides the
        // dialog and switches this screen to video via addVideo. addVideo needs the agent's
        // videoFrontEnd to exist.
        if (AppUtils.askForAllCallPermissions(this, true,
                        AppUtils.PermissionRequestCode.AcceptVideoInvite)) {
            return
        }
        // proceed
        xmppConnectionService.callAgent.acceptAddVideoInvite()
        hideVideoDialog()
        addVideo()
    }

    /* detaches renderer component that have a parent
     * -> will reinitialize later
     * called onStop(), where activity is invisible
     */
    private fun detachRenderers() {
        // Click listeners are cleared and the renderers are removed from their parents. The front
        // end keeps the renderers, and setupRenderers, finding them without a parent, inserts them
        // again.
        localRenderer?.setOnClickListener(null)
        val localParent = localRenderer?.parent as? ViewGroup
        localParent?.removeView(localRenderer)
        remoteRenderer?.setOnClickListener(null)
        val remoteParent = remoteRenderer?.parent as? ViewGroup
        remoteParent?.removeView(remoteRenderer)
    }

    /* places given VideoFrontEnd components (local and remote renderer)
     * into the GUI */
    internal fun setupRenderers(vfe: VideoFrontEnd, callState: Session.State?) {

        // Listeners are set before the early return below, so a front end whose renderers are
        // still attached only gets its click handlers refreshed.
        localRenderer = vfe.localRenderer
        remoteRenderer = vfe.remoteRenderer

        localRenderer?.setOnClickListener {
            localRendererTapped()
        }
        remoteRenderer?.setOnClickListener {
            remoteRendererTapped()
        }

        // renderers are already attached to a parent, nothing to place
        if (vfe.localRenderer.parent != null) {
            return
        }

        // renderer switching
        val local = findViewById<SurfaceViewRenderer>(R.id.localRenderer)
        // The layout's renderer views act as placeholders. Their parent and index are recorded,
        // and the front end's renderers are inserted at the same spot.
        val remote = findViewById<SurfaceViewRenderer>(R.id.remoteRenderer)
        // get view parents
        val localParent = local.parent as ViewGroup
        val remoteParent = remote.parent as ViewGroup
        // store indexes so that the replacement is at the exact same place
        val localIndex = localParent.indexOfChild(local)
        val remoteIndex = remoteParent.indexOfChild(remote)
        // renderers of the front end
        val newLocal = vfe.localRenderer
        val newRemote = vfe.remoteRenderer
        // remove layout renderers from current parent
        localParent.removeView(local)
        remoteParent.removeView(remote)
        // call already running: local renderer is reduced from the start
        if (callState === Session.State.InCall && vfe.getLocalPresentation() is Presentation.None) {
            reduceLocalRenderer()
        }
        // initialize renderers
        newLocal.layoutParams = layoutForPresentation(vfe.getLocalPresentation())
        // Both renderers' params come from their presentation. None and FullScreen fill the
        // parent, and Reduced uses the small frame from reducedParams.
        newRemote.layoutParams = layoutForPresentation(vfe.getRemotePresentation())
        val remotePresentation = vfe.getRemotePresentation()
        // With Reduced, the two renderers go in at each other's index, so the child order matches
        // a swapped pair. With None, the remote renderer is added fully transparent until
        // reduceLocalRenderer sets its alpha back to 1.
        when (remotePresentation) {
            is Presentation.None -> {
                newRemote.alpha = 0f // keep remote renderer hidden
                remoteParent.addView(newRemote, remoteIndex)
                localParent.addView(newLocal, localIndex)
            }
            is Presentation.FullScreen -> {
                remoteParent.addView(newRemote, remoteIndex)
                localParent.addView(newLocal, localIndex)
                localRenderer?.setOnTouchListener(localTouchedListener)
                remoteRenderer?.setOnTouchListener(null)
            }
            is Presentation.Reduced -> {
                localParent.addView(newLocal, remoteIndex)
                remoteParent.addView(newRemote, localIndex)
                localRenderer?.setOnTouchListener(null)
                remoteRenderer?.setOnTouchListener(remoteTouchedListener)
            }
        }
    }

    /* creates a VideoFrontEnd on the layout's renderers and places them into the GUI */
    private fun generateVideoFrontEndAndSetupRenderers(direction: Camera.Direction): VideoFrontEnd? {
        // Builds the front end on the layout's own renderer views. It shares the EGL context of
        // the agent's preview session when there is one, and returns the instance just stored in
        // videoFrontEnd.
        val local = findViewById<WebRTCRenderer>(R.id.localRenderer)
        val remote = findViewById<WebRTCRenderer>(R.id.remoteRenderer)
        val eglBase: EglBase? = xmppConnectionService.callAgent.previewSession?.eglBase
        videoFrontEnd = VideoFrontEnd(this, this, local, remote, eglBase, direction)
        setupRenderers(videoFrontEnd!!, state)
        return videoFrontEnd
    }

    /**
     * Runs once the service is reachable. It first carries out any hang-up requested by the
     * intent, then closes when no session runs. For video it then either reuses the agent's front
     * end or, while ringing, starts a camera preview.
     */
    override fun onBackendConnected() {

        // hang up if requested by the start intent
        val action = intent.action
        if (action != null) {
            if (Intent.ACTION_VIEW == action) {
                // After a requested hang-up the screen closes, but the checks below still run;
                // with no session left, they call close() again.
                if (IntentExtra.HANG_UP.toString() == intent.getStringExtra("perform")) {
                    // immediately hang up call
                    if (this.state === Session.State.Incoming) {
                        xmppConnectionService.callAgent.rejectIncomingCall(CallAgent.EndCallReason.LocalDeclined)
                    } else {
                        xmppConnectionService.callAgent.endCurrentCall()
                    }

                    this.close()
                }
            }
        }

        // there is no call to handle, close
        if (xmppConnectionServiceBound) {
            if (xmppConnectionService.callAgent.runningSession == null) {
                this.close()
            } else {

                if (hasVideo) {

                    // reuse the running front end if there is one
                    val vfe = xmppConnectionService.callAgent.videoFrontEnd
                    if (vfe != null) {
                        videoFrontEnd = vfe
                        // Renderer placement and preview creation are posted to the UI thread
                        // because they change views.
                        runOnUiThread {
                            setupRenderers(vfe, state)
                        }
                    } else {
                        // camera preview for an incoming video call
                        if (hasVideo && this.state === Session.State.Incoming) {
                            runOnUiThread {
                                val session = PreviewSession(this)
                                // The preview session is also handed to the agent, so the front
                                // end built on acceptance can take its EGL context from there.
                                xmppConnectionService.callAgent.previewSession = session
                                this.startPreview(session)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException. The catch
     * lets onStart call this before the first registration, and lets onDestroy call it after the
     * receiver is gone.
     */
    private fun unregisterCallReceiver(receiver: BroadcastReceiver) {
        try {
            this.applicationContext.unregisterReceiver(receiver)
        } catch (e: Exception) {}
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Codes that PermissionRequestCode does not know are ignored. grantResults is not
        // inspected; each retry lets the matching try method check the permissions again.
        val permissionRequestCode = PermissionRequestCode.from(requestCode) ?: return

        when (permissionRequestCode) {
            PermissionRequestCode.AcceptIncomingCall -> {
                if (this.state === Session.State.Incoming) {
                    // Accepting is retried 200 ms later on a Handler of the current thread, and
                    // only if the call is still ringing.
                    Handler().postDelayed({ tryAcceptIncomingCall() }, 200)
                }
            }
            PermissionRequestCode.SendVideoInvite -> {
                if (state === Session.State.InCall) {
                    runOnUiThread(Runnable {
                        this@InCallActivity.tryAddVideo()
                    })
                }
            }
            PermissionRequestCode.AcceptVideoInvite -> {
                if (state === Session.State.InCall) {
                    runOnUiThread(Runnable {
                        this@InCallActivity.tryAcceptVideo()
                    })
                }
            }
            else -> {}
        }
    }

    /*=================================================================*/
    /* other stuff                                                     */
    /*=================================================================*/

    private val callEventReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val name = intent.action
            // Only the call event action is forwarded, matching the filter registered in onStart.
            if ("action_call_event" == name) {
                onCallEventReceived(intent)
            }
        }
    }

    /**
     * A single background thread for delayed closing. Scheduled tasks run on this thread, and
     * shutdownNow in onDestroy drops the ones still pending.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    /**
     * Required by the camera listener interface; neither callback changes anything on this screen.
     */
    override fun onCameraSwitchCompleted(newCameraState: Camera.Companion.CameraState) {}

    override fun onConnectionStatusChanged(connectionStatus: Int) {}

    /*=================================================================*/
    /* rendering/view/layout management                                */
    /*=================================================================*/

    /* modifies the local renderer so that it is shown nicer */
    private fun reduceLocalRenderer() {
        // Requires videoFrontEnd to be set. The local view becomes the small frame at top left and
        // the remote view goes full screen and fully opaque, undoing the alpha 0 given for
        // Presentation.None.
        videoFrontEnd!!.setLocalPresentation(Presentation.Reduced(Presentation.Where.TOP_LEFT))
        videoFrontEnd!!.setRemotePresentation(Presentation.FullScreen())
        localRenderer?.layoutParams = layoutForPresentation(videoFrontEnd!!.getLocalPresentation())
        remoteRenderer!!.alpha = 1f
    }

    /*
     * these only take physical boundaries of the device into account
     */
    private fun reducedFrame(): Pair<Int, Int> {
        // Example: on a 1920x1080 screen the longer side 1920 gives a height of 1920/4.5 ≈ 426.7
        // and a width of 720*426.7/1280 = 240, returned as (240, 426) after truncation. Using the
        // longer side with the 720:1280 ratio gives the same portrait frame in either orientation.
        val screenLength = max(metrics.heightPixels, metrics.widthPixels).toDouble()
        val reducedHeight = screenLength / 4.5
        val reducedWidth = 720 * reducedHeight / 1280
        return Pair (reducedWidth.toInt(), reducedHeight.toInt())
    }

    private fun reducedParams(): RelativeLayout.LayoutParams {
        val frame = reducedFrame()
        val params = RelativeLayout.LayoutParams(frame.first, frame.second)
        // Margins are in pixels. swapRenderers places the small frame at the same 80 and 160
        // offsets.
        params.setMargins(80, 160, 80, 80)
        return params
    }

    private fun fullFrame(): Pair<Int, Int> {
        return Pair (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
    }

    private fun fullScreenParams(): RelativeLayout.LayoutParams {
        val frame = fullFrame()
        val params = RelativeLayout.LayoutParams(frame.first, frame.second)
        params.setMargins(0, 0, 0, 0)
        return params
    }

    /**
     * None is laid out like FullScreen; only Reduced gets the small frame.
     */
    private fun layoutForPresentation(presentation: Presentation): RelativeLayout.LayoutParams? {
        return when (presentation) {
            is Presentation.None -> fullScreenParams()
            is Presentation.FullScreen -> fullScreenParams()
            is Presentation.Reduced -> reducedParams()
        }
    }

    private fun localRendererTapped() {

        // Taps act only during the call. Tapping the small view swaps the two views, tapping the
        // full-screen view shows or hides the controls, and with Presentation.None nothing
        // happens.
        if (state !== Session.State.InCall) {
            return
        }

        val localPresentation = videoFrontEnd!!.getLocalPresentation()
        if (localPresentation is Presentation.Reduced) {
            swapRenderers(videoFrontEnd!!)
        } else if (localPresentation is Presentation.FullScreen) {
            toggleVisibility()
        }
    }

    /**
     * Mirrors localRendererTapped for the remote view, deciding by the remote presentation.
     */
    private fun remoteRendererTapped() {

        if (state !== Session.State.InCall) {
            return
        }

        val remotePresentation = videoFrontEnd!!.getRemotePresentation()
        if (remotePresentation is Presentation.Reduced) {
            swapRenderers(videoFrontEnd!!)
        } else if (remotePresentation is Presentation.FullScreen) {
            toggleVisibility()
        }
    }

    /* actually swaps the renderer components */
    private fun swapRenderers(vfe: VideoFrontEnd) {

        // Both indexes are taken from the local renderer's parent, so the two renderers have to
        // share one parent. A local renderer without a parent throws NullPointerException here.
        val localParent = localRenderer?.parent as ViewGroup?
                ?: throw NullPointerException("null cannot be cast to non-null type android.view.ViewGroup")
        val localIndex = localParent.indexOfChild(localRenderer)
        val remoteIndex = localParent.indexOfChild(remoteRenderer)
        // Positions are read before any change, so the view leaving the small frame can take over
        // where the other one was.
        val localPos = Pair (localRenderer!!.x, localRenderer!!.y)
        val remotePos = Pair (remoteRenderer!!.x, remoteRenderer!!.y)

        // The front end swaps the presentations first, and the branch then follows the local
        // renderer's new presentation.
        videoFrontEnd?.swapRenderers()
        var targetPresentation = vfe.getLocalPresentation()
        // Local became full screen: the views trade indexes and the local view is placed at (80,
        // 160). The remote view, now small, goes to the local view's previous position shifted
        // back by (80, 160), and drag handling moves to it.
        if (targetPresentation is Presentation.FullScreen) {
            // swap renderers view hierarchy
            localParent.removeView(localRenderer)
            localParent.removeView(remoteRenderer)
            localParent.addView(localRenderer, remoteIndex)
            localParent.addView(remoteRenderer, localIndex)
            // alternate between reduced/fullscreen layout
            localRenderer?.layoutParams = layoutForPresentation(vfe.getLocalPresentation())
            localRenderer?.x = 80f
            localRenderer?.y = 160f
            remoteRenderer?.layoutParams = layoutForPresentation(vfe.getRemotePresentation())
            remoteRenderer?.x = localPos.first - 80f
            remoteRenderer?.y = localPos.second - 160f
            // swap listeners
            localRenderer?.setOnTouchListener(null)
            remoteRenderer?.setOnTouchListener(remoteTouchedListener)
        } else if (targetPresentation is Presentation.Reduced) {
            // swap renderers view hierarchy
            localParent.removeView(localRenderer)
            // Local became small again, mirroring the branch above. The local view goes to the
            // remote's previous position shifted back by (80, 160), the remote view goes to (80,
            // 160), and drag handling returns to the local view.
            localParent.removeView(remoteRenderer)
            localParent.addView(remoteRenderer, localIndex)
            localParent.addView(localRenderer, remoteIndex)
            // alternate between reduced/fullscreen layout
            localRenderer?.layoutParams = layoutForPresentation(vfe.getLocalPresentation())
            localRenderer!!.x = remotePos.first - 80f
            localRenderer!!.y = remotePos.second - 160f
            remoteRenderer?.layoutParams = layoutForPresentation(vfe.getRemotePresentation())
            remoteRenderer?.x = 80f
            remoteRenderer?.y = 160f
            // swap listeners
            localRenderer?.setOnTouchListener(localTouchedListener)
            remoteRenderer?.setOnTouchListener(null)
        }
    }

    private fun toggleVisibility() {
        // don't do anything when animating
        if (buttonsAnimating) {
            return
        }
        // toggle arguments
        val hideButtons = !buttonsHidden
        // update status flags
        buttonsHidden = !buttonsHidden
        // define targeted elements
        val infoWrapper = findViewById<View>(R.id.incall_info_wrapper)
        // One top block slides up and two bottom blocks slide down while the shade fades out;
        // showing reverses each movement.
        val btnsWrapper = findViewById<View>(R.id.incall_call_btns_wrapper)
        val bar = findViewById<View>(R.id.incall_bar)
        val shade = findViewById<View>(R.id.incall_shade)
        // animate one top and two bottom elements
        shade.animate().alpha(if (hideButtons) 0.0f else 1.0f).setDuration(300).start()
        slideInOrOut(infoWrapper, hideButtons, true)
        slideInOrOut(bar, hideButtons, false)
        slideInOrOut(btnsWrapper, hideButtons, false)
        // The status and navigation bars follow the controls, so hiding them leaves the video on a
        // full screen.
        hideStatusBar(hideButtons)
    }

    /**
     * @param v view to slide
     * @param slideOut if we animate in or out
     * @param upDown if the 'sliding-box' exits upwards or downwards
     */
    private fun slideInOrOut(v: View, slideOut: Boolean, upDown: Boolean) {
        // Offset example: a top view (upDown true) sliding out moves by -300 px, and sliding back
        // in moves by +300. A bottom view moves +300 going out and -300 coming in. Because yBy is
        // relative, each slide in has to follow a slide out.
        var height = 300f
        if (upDown)
            height = -height
        if (!slideOut)
            height = -height
        val alpha = if (slideOut) 0.0f else 1.0f

        // Each of the three slides sets this flag and clears it in its end action, so
        // toggleVisibility ignores taps until an end action has run.
        buttonsAnimating = true

        v.animate().setInterpolator(AccelerateDecelerateInterpolator())
                .yBy(height)
                .alpha(alpha)
                .setDuration(300)
                .withStartAction {
                    // A view coming in is made visible before it moves. A view going out becomes
                    // invisible only after its fade, so it stays on screen while animating.
                    if (!slideOut) {
                        v.visibility = View.VISIBLE
                    }
                }
                .withEndAction {
                    if (slideOut) {
                        v.visibility = View.INVISIBLE
                    }
                    buttonsAnimating = false
                }
                .start()
    }

    private fun startPreview(previewSession: PreviewSession) {

        // stop if permission hasn't been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Without camera permission no preview starts and previewSession stays null, even
            // though onBackendConnected may already have stored the session in the agent.
            return
        }

        // no need to start preview twice
        if (this.previewSession != null) {
            return
        }

        // store PreviewSession instance so that we can stop it later
        this.previewSession = previewSession

        // initialize renderer
        localRenderer = findViewById(R.id.localRenderer)
        // The layout's local renderer is reused full screen for the preview, and invalidate
        // requests a redraw with the new params.
        localRenderer!!.visibility = View.VISIBLE
        localRenderer!!.layoutParams = fullScreenParams()
        localRenderer!!.invalidate()

        previewSession.startPreview(localRenderer)
    }

    private fun stopPreview() {
        // With no preview running, this only clears the field.
        previewSession?.stopPreview()
        // nullify preview session, so that it is recreated when needed
        previewSession = null
    }

    // phase-in animation
    private fun showVideoDialogOutgoing() {
        // Outgoing variant: only the cancel button is shown, and the dialog scales in with
        // deceleration.
        videoDialog?.visibility = VISIBLE
        acceptVideoInvite?.visibility = GONE
        declineVideoInvite?.visibility = GONE
        cancelVideoInvite?.visibility = VISIBLE
        val animation = AnimationUtils.loadAnimation(applicationContext, R.anim.scale_up_fade_in)
        animation.interpolator = DecelerateInterpolator()
        videoDialog?.startAnimation(animation)
    }

    // phase-in animation
    private fun showVideoDialogIncoming() {
        // Incoming variant: accept and decline are shown instead of cancel, with a bouncing
        // scale-in.
        videoDialog?.visibility = VISIBLE
        acceptVideoInvite?.visibility = VISIBLE
        declineVideoInvite?.visibility = VISIBLE
        cancelVideoInvite?.visibility = GONE
        val animation = AnimationUtils.loadAnimation(applicationContext, R.anim.scale_up_fade_in)
        animation.interpolator = BounceInterpolator()
        videoDialog?.startAnimation(animation)
    }

    // fade-out animation
    private fun hideVideoDialog() {
        // The dialog stays visible during the fade and is set GONE when the animation ends.
        val animation = AnimationUtils.loadAnimation(applicationContext, R.anim.fade_out2)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                videoDialog?.visibility = GONE
            }
        })
        videoDialog?.startAnimation(animation)
    }

    private fun addVideo() {

        // The agent must already have a front end, or the !! throws. Its local presentation is
        // reset to None so that setupRenderers, with the state InCall and renderers still to
        // place, calls reduceLocalRenderer, ending with the local view small and the remote view
        // full screen.
        val vfe = xmppConnectionService.callAgent.videoFrontEnd!!
        vfe.setLocalPresentation(Presentation.None())
        videoFrontEnd = vfe
        // hasVideo turns true before setupForVideoCall and its setupAvatar run, so they choose the
        // video layout and the small avatar.
        hasVideo = true

        this.setupBarsForVideo()
        findViewById<View>(R.id.incall_caller).visibility = GONE
        avatarView?.visibility = View.INVISIBLE
        // The description keeps its place in the layout but gets zero height.
        findViewById<TextView>(R.id.incall_call_description).apply {
            height = 0
        }

        setupForVideoCall()
        setupRenderers(vfe, state)
        maybeSetSpeakersOn()
    }

    /* turns the speaker on unless headphones are used */
    private fun maybeSetSpeakersOn() {
        // With no phone available nothing changes, and with headphones in use the current audio
        // route is left alone.
        xmppConnectionService?.callAgent?.phone?.let { phone ->
            if (!phone.usesHeadphones()) phone.setSpeakerOn(true)
        }
    }

    override fun onBackPressed() {
        // Back does not end the call. It releases the wake lock and closes the screen.
        if (wakeLock?.isHeld == true) {
            wakeLock!!.release()
        }
        this.close()
    }

    private fun close() {

        // release the wake lock
        if (wakeLock?.isHeld == true) {
           wakeLock!!.release()
        }

        // finishAffinity also finishes the activities below this one in the task that share its
        // affinity; otherwise only this screen finishes.
        if (closeAllWhenFinishing) {
            finishAffinity()
        } else {
            finish()
        }
    }

    private fun closeAfterDelay() {
        worker.schedule(Runnable { this.onNewState(Session.State.Ended) }, 2, TimeUnit.SECONDS)
    }

    private fun setupAvatar() {
        avatarView = findViewById(R.id.incall_avatar)

        // The contact for lnumThirdId must be in Cache, or the !! throws. A contact without an
        // avatar keeps the layout's default image.
        val contact = Cache.getContact(lnumThirdId)!!
        // nothing to load when contact has no avatar
        if (!contact.hasAvatar()) {
            return
        }

        // Video calls use a 64 dp avatar converted to pixels, and audio calls one as wide as the
        // screen. For example, at density 3.0 the video avatar is 192 px.
        val width: Int =
                if (hasVideo) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64F, displayMetrics).toInt()
                else displayMetrics.widthPixels

        // avatar-image dimensions. For video calls, use smaller avatar-image
        avatarView!!.minimumHeight = width
        avatarView!!.minimumWidth = width

        // The option differs between video and audio. It is passed on to MediaUtils.loadBitmap,
        // together with the contact id as key and a placeholder drawable.
        val option = if (hasVideo) 2 else 0
        MediaUtils.loadBitmap(this, lnumThirdId.toString(), avatarView,
                ContextCompat.getDrawable(applicationContext, R.drawable.ic_contact_white_big), option)
    }

    private fun hideStatusBar(hide: Boolean) {
        val decorView = window.decorView
        val sysVis = decorView.systemUiVisibility
        // Hiding adds the fullscreen and navigation flags, plus sticky immersive mode from KitKat
        // on, so bars swiped in hide again. Showing clears only fullscreen and the two navigation
        // flags and keeps every other bit of the current value.
        decorView.systemUiVisibility = when (hide) {
            true ->  {
                var flags = sysVis
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    flags = flags or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                flags or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }
            false -> {
                sysVis and View.SYSTEM_UI_FLAG_FULLSCREEN.inv() and
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION.inv() and
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION.inv()
            }
        }
    }

    private fun setupActionBar() {
        // From Android P the window may draw into the display cutout area on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // Relies on onCreate having set hasVideo before this call.
        if (hasVideo) {
            setupBarsForVideo()
        }
        // hide the top action bar
        supportActionBar?.hide()
    }

    private fun setupBarsForVideo() {
        // let the window extend beyond the screen decorations
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // FLAG_LAYOUT_NO_LIMITS is given as both flags and mask, so only that bit changes.
            // addVideo also calls this method, so an audio call switched to video gets the same
            // window.
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }
    }
}
