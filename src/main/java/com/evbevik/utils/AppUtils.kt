/*
 * Gathers Android helpers used across the app: a request-code enum with a fixed integer mapping,
 * serializable tuple types, shared preferences, HTML parsing, keyboard hiding, main-thread
 * scheduling, a foreground-service check and microphone or camera permission dialogs. The
 * main-thread helpers share one Handler bound to the main looper. runOnMain runs work inline when
 * already on the main thread and posts it otherwise, and runOnMainSync blocks the caller until the
 * posted work finishes. Each permission helper returns true when it showed a dialog, and the video
 * path checks audio first, so a call shows at most one dialog.
 */
package com.evbevik.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.Spanned
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.evbevik.R
import java.util.concurrent.CountDownLatch

class AppUtils {

    enum class PermissionRequestCode {
        AcceptIncomingCall, AcceptVideoInvite, SendVideoInvite;

        /**
         * These codes are what requestPermissions receives, so the permission result callback gets
         * the same integer back and can turn it into a constant with from.
         */
        fun toInt() = when (this) {
            AcceptIncomingCall -> 1
            AcceptVideoInvite -> 2
            SendVideoInvite -> 3
        }

        companion object {
            /**
             * Codes other than 1 to 3 give null, including the 0 the permission dialogs send when
             * no request code was supplied.
             */
            fun from(intCode: Int) = when (intCode) {
                1 -> AcceptIncomingCall
                2 -> AcceptVideoInvite
                3 -> SendVideoInvite
                else -> null
            }
        }
    }

    /**
     * Serializing one of these tuples works only when every component value is itself
     * serializable.
     */
    data class Octet<S, T, U, V, W, X, Y, Z>(
        val first: S, val second: T, val third: U, val fourth: V, val fifth: W, val sixth: X, val seventh: Y, val eighth: Z
    ): java.io.Serializable

    data class Ninetet<R, S, T, U, V, W, X, Y, Z>(
        val first: R, val second: S, val third: T, val fourth: U, val fifth: V, val sixth: W, val seventh: X, val eighth: Y, val ninth: Z
    ): java.io.Serializable

    data class Sixtet<U, V, W, X, Y, Z>(
        val first: U, val second: V, val third: W, val fourth: X, val fifth: Y, val sixth: Z
    ): java.io.Serializable

    data class Quintet<U, W, X, Y, Z>(
        val first: U, val second: W, val third: X, val fourth: Y, val fifth: Z
    ): java.io.Serializable

    data class Quartet<W, X, Y, Z>(
        val first: W, val second: X, val third: Y, val fourth: Z
    ): java.io.Serializable

    companion object {
        fun sharedPreferences(context: Context): SharedPreferences {
            // Every caller gets the same private preferences file, so keys are shared across the
            // whole app.
            return context.getSharedPreferences("com.evbevik", Context.MODE_PRIVATE)
        }

        fun fromHtml(html: String): Spanned {
            val result: Spanned
            // API 24 and later use the flag-taking overload in legacy mode, and older releases
            // fall back to the deprecated single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                result = Html.fromHtml(html)
            }
            return result
        }

        fun hideKeyboard(activity: Activity) {
            val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            val view = activity.currentFocus
            // A window token comes from the focused view, so with nothing focused the keyboard is
            // left as it is.
            if (view != null) {
                imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }

        /**
         * This is a var, so replacing it changes where runOnMain and runOnMainDelayed post their
         * work.
         */
        var handler = Handler(Looper.getMainLooper())

        /**
         * On a thread without a looper, myLooper returns null, so this is false there.
         */
        val isMainThread: Boolean get() = Looper.myLooper() == Looper.getMainLooper()

        fun assertMainThread() { if (!isMainThread) throw AssertionError("Main-thread assertion failed.") }

        /**
         * On the main thread the runnable runs at once, ahead of anything already queued on the
         * handler.
         */
        fun runOnMain(runnable: Runnable) { if (isMainThread) runnable.run() else handler.post(runnable) }

        /**
         * This always posts, even from the main thread, so the runnable never runs synchronously.
         */
        fun runOnMainDelayed(runnable: Runnable, delayMillis: Long) { handler.postDelayed(runnable, delayMillis) }

        fun runOnMainSync(runnable: Runnable) {
            // Running inline here is required, because waiting on the latch from the main thread
            // would block the looper that has to run the task.
            if (isMainThread) { runnable.run(); return }
            val latch = CountDownLatch(1)
            // The finally releases the waiting caller even if the runnable throws, though that
            // exception surfaces on the main thread, not in the caller.
            runOnMain(object : Runnable { override fun run() { try { runnable.run() } finally { latch.countDown() } } })
            try { latch.await() } catch (e: InterruptedException) { throw AssertionError(e) }
        }

        fun isServiceRunningInForeground(context: Context, serviceClass: Class<*>): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // On newer Android releases getRunningServices reports only the caller's own services,
            // which is enough for checking one of this app's classes.
            for (service: ActivityManager.RunningServiceInfo in manager.getRunningServices(Integer.MAX_VALUE)) {
                // The foreground flag of the first matching entry decides the result, and a
                // service that is not found gives false.
                if (serviceClass.name == service.service.className) return service.foreground
            }
            return false
        }

        fun directUserToAppSettings(context: Context) {
            val intent = Intent()
            intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            val uri = Uri.parse("package:" + context.packageName)
            intent.data = uri
            // NEW_TASK lets a non-activity context start this, and the other two flags keep the
            // settings screen out of the back stack and the recents list.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            context.startActivity(intent)
        }

        fun askForAllCallPermissions(activity: Activity, video: Boolean, requestCode: PermissionRequestCode? = null): Boolean {
            // The result means a dialog was shown and the caller should hold off, while false
            // means the needed permissions are already granted.
            if (video) return askForVideoCallPermissions(activity, requestCode)
            else return askForAudioCallPermissions(activity, requestCode)
        }

        fun askForAudioCallPermissions(activity: Activity, requestCode: PermissionRequestCode? = null): Boolean {
            // Without a pending rationale, the positive button opens the app settings instead of asking again.
            val directToSettings = !ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.RECORD_AUDIO)
            // The rationale flag is read before the dialog opens and captured by the listener. It
            // is also false when the app has never asked, so a first-time user is sent to settings
            // rather than the system prompt.
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.no_access_to_mic))
                        .setMessage(activity.getString(R.string.enable_mic_for_call_info))
                        .setPositiveButton(activity.getString(R.string.permission_settings),
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(di: DialogInterface, i: Int) {
                                        // Runtime permission requests exist only from API 23, so
                                        // older releases always open the app settings page.
                                        if (!directToSettings && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            ActivityCompat.requestPermissions(
                                                activity,
                                                arrayOf(android.Manifest.permission.RECORD_AUDIO),
                                                requestCode?.toInt() ?: 0
                                            )
                                        } else {
                                            directUserToAppSettings(activity)
                                        }
                                    }
                                })
                        .setNegativeButton(activity.getString(R.string.dialog_cancel), null)
                        .show()
                return true
            } else {
                return false
            }
        }

        fun askForVideoCallPermissions(activity: Activity, requestCode: PermissionRequestCode? = null): Boolean {
            // The camera is checked only after the microphone is granted, so a user missing both
            // first sees only the microphone dialog.
            if (askForAudioCallPermissions(activity, requestCode)) return true
            val directToSettings = !ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.CAMERA)
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.no_access_to_cam))
                        .setMessage(activity.getString(R.string.enable_cam_for_call_info))
                        .setPositiveButton(activity.getString(R.string.permission_settings),
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(di: DialogInterface, i: Int) {
                                        // This follows the audio branch with the camera
                                        // permission, falling back to request code 0 when none was
                                        // given.
                                        if (!directToSettings && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            ActivityCompat.requestPermissions(
                                                activity,
                                                arrayOf(android.Manifest.permission.CAMERA),
                                                requestCode?.toInt() ?: 0
                                            )
                                        } else {
                                            directUserToAppSettings(activity)
                                        }
                                    }
                                })
                        .setNegativeButton(activity.getString(R.string.dialog_cancel), null)
                        .show()
                return true
            } else {
                return false
            }
        }
    }
}
