/*
 * Lets the user delete their account only after typing a random number shown on screen. onCreate
 * generates the number before attaching the text watcher, and onTextChanged compares each edit
 * against it to enable or disable the delete button. A click on the enabled button opens a
 * confirmation dialog. Confirming calls the registration service, whose callback sends the user to
 * the log-in screen on success or to the reinstall screen if local cleanup failed, and otherwise
 * shows an error dialog.
 */
package com.evbevik.ui.settings

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.evbevik.R
import com.evbevik.services.RegistrationService
import com.evbevik.ui.Callback
import com.evbevik.ui.LogInActivity
import com.evbevik.ui.ReinstallAppActivity
import com.evbevik.ui.XmppActivity

import java.util.Random

class PreferencesDeleteAccountActivity : XmppActivity(), View.OnClickListener, TextWatcher {

    private var scrollView: ScrollView? = null
    private var deleteButton: Button? = null
    /**
     * Holds the decimal form of a number from 0 to 999 with no leading zeros, so 7 must be typed
     * as "7" and not "007".
     */
    private var verificationNumber: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_account)

        scrollView = findViewById(R.id.scrollView)

        val webView = findViewById<WebView>(R.id.webView)
        val html = getString(R.string.delete_account_info)
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        webView.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.fragment_background_2))

        // Generating a random number that needs to be entered by the user
        verificationNumber = Random().nextInt(1000).toString()
        // The just-generated number is put into the instructions text, so the value shown always
        // equals the value checked.
        val instructionsText = findViewById<TextView>(R.id.textView)
        instructionsText.text = getString(R.string.delete_account_instructions, verificationNumber)

        val editText = findViewById<EditText>(R.id.editText)
        // The listener is attached only after verificationNumber is set, because onTextChanged
        // dereferences it with !!.
        editText.addTextChangedListener(this)

        deleteButton = findViewById(R.id.button)
        deleteButton!!.setOnClickListener(this)
        // The button starts disabled and gray; this has to come after deleteButton is assigned,
        // since toggleDeleteButton uses !!.
        toggleDeleteButton(false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_settings, menu)
        // The action bar is styled here, so its title and up arrow are set when the options menu
        // is created rather than in onCreate.
        setupActionBar()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow acts like the system back button and reports the item as handled.
            android.R.id.home -> {// action bar back button
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackendConnected() {}

    override fun onConnectionStatusChanged(state: Int) {}

    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The match is exact and runs on every edit, with a null sequence treated as empty; for
        // "42", typing "4" leaves the button disabled, "42" enables it, and deleting a character
        // disables it again.
        val entryIsCorrect = verificationNumber!!.contentEquals(s ?: "")
        toggleDeleteButton(entryIsCorrect)
        if (entryIsCorrect) {
            // Scrolls to the bottom of the scroll view once the entry matches.
            scrollView?.fullScroll(View.FOCUS_DOWN)
        }
    }

    /**
     * Enabled shows red with white text; disabled shows gray with light gray text.
     */
    private fun toggleDeleteButton(enabled: Boolean) {
        deleteButton!!.isEnabled = enabled
        deleteButton!!.setBackgroundColor(if (enabled) Color.RED else Color.GRAY)
        deleteButton!!.setTextColor(if (enabled) Color.WHITE else Color.LTGRAY)
    }

    override fun onClick(view: View?) {
        // Deletion needs a second confirmation; the negative button has no listener, so it only
        // closes the dialog.
        if (view?.id == R.id.button) {
            AlertDialog.Builder(this)
                .setMessage(R.string.sure_to_delete_account)
                .setPositiveButton(
                    getString(R.string.delete_account)
                ) { _, _ -> deleteAccount() }
                .setNegativeButton(getString(R.string.dialog_cancel), null).show()
        }
    }

    private fun deleteAccount() {
        // The result comes back through the callback, so each outcome below decides where the user
        // goes next.
        xmppConnectionService.registrationService.deleteAccount(object :
            Callback<RegistrationService.DeleteAccountResponse> {

            override fun success(response: RegistrationService.DeleteAccountResponse) {
                // user data is deleted -> showing log in activity
                showLogInActivity()
            }

            override fun error(response: RegistrationService.DeleteAccountResponse) {
                when (response) {
                    // A connection failure keeps the user on this screen and asks them to
                    // reconnect and retry.
                    RegistrationService.DeleteAccountResponse.ERROR_CONNECTION -> {
                        val message = getString(R.string.connect_and_retry)
                        showAlertDialog(message)
                    }
                    // Here the server account is gone but local data remains, so only reinstalling
                    // is offered.
                    RegistrationService.DeleteAccountResponse.ERROR_LOCAL_CLEANUP -> {
                        // the account is deleted by the server, but the user data on the phone was not deleted -> showing reinstall activity
                        showReinstallAppActivity()
                    }
                    else -> {
                        // Any other error gets a generic failure message.
                        val message = getString(R.string.could_not_delete_account)
                        showAlertDialog(message)
                    }
                }
            }
        })
    }

    private fun showLogInActivity() {
        val intent = Intent(this, LogInActivity::class.java)
        // CLEAR_TASK with NEW_TASK makes the log-in screen the root of a fresh task, and
        // finishAffinity closes this activity and those below it in its affinity, so back cannot
        // return to screens of the deleted account.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        finishAffinity()
        startActivity(intent)
    }

    private fun showReinstallAppActivity() {
        val intent = Intent(this, ReinstallAppActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        finishAffinity()
        startActivity(intent)
    }

    private fun showAlertDialog(message: String) {
        // Dialog creation is posted to the UI thread, so this can be called from a callback on any
        // thread.
        runOnUiThread {
            AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(
                    getString(R.string.ok), null
                ).show()
        }
    }

    private fun setupActionBar() {
        // The !! throws if the theme provides no support action bar.
        val actionBar = supportActionBar!!
        actionBar.elevation = 12f
        actionBar.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(applicationContext, R.color.actionbar_background)))
        actionBar.setDisplayShowTitleEnabled(true)
        actionBar.title = resources.getString(R.string.delete_account)
        actionBar.subtitle = null
        actionBar.setIcon(android.R.color.transparent)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeButtonEnabled(true)
    }

}
