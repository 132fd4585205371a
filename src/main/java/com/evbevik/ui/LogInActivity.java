/*
 * Runs an email-based sign-in or account creation in two steps: first a code is requested for the
 * address, then the code the user types is sent back. onClick checks the email and sends the
 * challenge request that matches the current mode. On success, the shared code dialog opens, and
 * its OK button sends the sign-in or register request. Every response comes back on the callback's
 * thread and is moved to the UI thread before it opens MainActivity, shows an alert or marks the
 * code as wrong. A connection error reconnects the account and tries again once after a delay,
 * using the shared timer, while a progress bar blocks touches.
 */
package com.evbevik.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.evbevik.R;
import com.evbevik.gui.StyleButton;
import com.evbevik.services.RegistrationService;

import java.util.Timer;
import java.util.TimerTask;

public class LogInActivity extends XmppActivity implements View.OnClickListener {
    private static final String TAG = "LogInActivity";

    /**
     * Picks which pair of requests the login button and the code dialog send. It starts as
     * REGISTER and is flipped by the mode button.
     */
    enum Mode {SIGN_IN, REGISTER};

    private EditText emailET;

    /**
     * One timer per activity runs the delayed retries; its tasks run on the timer's own thread,
     * not the UI thread. It is cancelled, with any retry still pending, in onDestroy.
     */
    Timer timer = new Timer();

    /**
     * Starts INVISIBLE and is made visible only when onClick rejects the email. The watcher on the
     * email field hides it again on the next edit.
     */
    private TextView errorTV;
    private Mode mode = Mode.REGISTER;
    private TextView messageTV;
    private Button switchModeButton;
    /**
     * Built once in onCreate and reused for every challenge. Its dismiss clears the typed code, so
     * each new show starts empty.
     */
    private EnterChallengeDialog enterChallengeDialog;
    private ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_log_in);

        enterChallengeDialog = new EnterChallengeDialog(this);

        progressBar = (ProgressBar)findViewById(R.id.progressbar);
        messageTV = (TextView) findViewById(R.id.message);

        emailET = (EditText)findViewById(R.id.email);
        emailET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the address hides the invalid-email message.
                errorTV.setVisibility(View.INVISIBLE);

            }
        });

        errorTV = (TextView)findViewById(R.id.error);


        errorTV.setVisibility(View.INVISIBLE);

        // The login button and three background drawables are passed to StyleButton. Clicks still
        // reach this activity's onClick.
        StyleButton logInButtonStyle = new StyleButton(findViewById(R.id.login_btn),
                getApplicationContext(),
                R.drawable.bg_circle_blue,
                R.drawable.bg_circle_blue_light,
                R.drawable.bg_circle_light);
        logInButtonStyle.setOnClickListener(this);


        // Skip registers without an email or code (see the skip_btn case in onClick).
        Button skipButton = (Button)findViewById(R.id.skip_btn);
        skipButton.setOnClickListener(this);


        switchModeButton = (Button)findViewById(R.id.mode_btn);
        switchModeButton.setOnClickListener(this);

        // The texts must be set once here because mode starts as REGISTER before any toggle.
        setupTitleAndButtonText();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setupActionBar();
        return false;
    }

    private void setupTitleAndButtonText() {
        // The title names the current mode and the button names the other one. For example,
        // REGISTER gives the title create_account and the button text sign_in.
        String title = this.mode == Mode.REGISTER ? getString(R.string.create_account) : getString(R.string.sign_in);
        String buttonText = this.mode == Mode.REGISTER ? getString(R.string.sign_in) : getString(R.string.create_account);

        messageTV.setText(title);
        switchModeButton.setText(buttonText);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
    }

    @Override
    protected void onBackendConnected() {
        if (xmppConnectionServiceBound) {

        }
    }

    @Override
    protected void onConnectionStatusChanged(int connectionStatus) {

    }

    @Override
    protected void onDestroy() {
        // Cancelling before super drops any retry still waiting on the timer, so no request fires
        // after the activity is gone. A task already running is not interrupted.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:
                final String email = emailET.getText().toString();
                // An empty field also fails this pattern, so it shows the error and sends nothing.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    errorTV.setVisibility(View.VISIBLE);
                }
                else {
                    if (mode == Mode.SIGN_IN) {
                        sendSignInChallengeRequest(email, true);
                    }
                    else if (mode == Mode.REGISTER) {
                        sendRegisterChallengeRequest(email, true);
                    }
                }
                break;
            case R.id.skip_btn:
                // Passes a null dialog, email and code, with one retry allowed. The null checks
                // before dismiss in sendRegisterRequest exist for this path.
                sendRegisterRequest(null,null,null,true);
                break;
            case R.id.mode_btn: {
                // Toggles the mode and updates both texts with the same rule as
                // setupTitleAndButtonText.
                mode = mode == Mode.REGISTER ? Mode.SIGN_IN : Mode.REGISTER;
                String title = mode == Mode.REGISTER ? getString(R.string.create_account) : getString(R.string.sign_in);
                messageTV.setText(title);
                String buttonText = mode == Mode.REGISTER ? getString(R.string.sign_in) : getString(R.string.create_account);
                switchModeButton.setText(buttonText);
                break;
            }
        }
    }

    /**
     * Sends a register request, or a skip registration when email and code are null. The callback
     * may run off the UI thread, so every branch posts its UI work through runOnUiThread. The
     * dialog is null when called from skip. retry allows exactly one delayed repeat after a
     * connection error.
     */
    final void sendRegisterRequest(final EnterChallengeDialog dialog, final String email, final String code, final boolean retry) {
        xmppConnectionService.getRegistrationService().sendRegisterRequest(email, code, new Callback<RegistrationService.RegistrationResponse>() {
            @Override
            public void success(final RegistrationService.RegistrationResponse response) {
                // Success responses other than DID_REGISTER do nothing here.
                if (response == RegistrationService.RegistrationResponse.DID_REGISTER) {
                    runOnUiThread(() -> {
                        Intent intent = new Intent(LogInActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    });
                }
            }

            @Override
            public void error(final RegistrationService.RegistrationResponse response) {
                runOnUiThread(() -> {
                    switch(response) {
                        case ERROR_EMAIL_ALREADY_IN_USE:
                            new AlertDialog.Builder(LogInActivity.this)
                                    .setMessage(getString(R.string.email_already_in_use))
                                    .setPositiveButton(getString(R.string.ok), null).show();
                            // The dialog is dismissed only when one exists, which it does not on
                            // the skip path.
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            break;
                        case ERROR_WRONG_CODE:
                            // The dialog stays open with its wrong-code message visible, so the
                            // user can edit and press OK again.
                            dialog.showError();
                            break;
                        // Only an alert is shown and the dialog is left as it is.
                        case ERROR_TOO_MANY_ATTEMPTS:
                            new AlertDialog.Builder(LogInActivity.this)
                                    .setMessage(getString(R.string.too_many_attempts))
                                    .setPositiveButton(getString(R.string.ok), null).show();
                            break;
                        case ERROR_ALREADY_LOGGED_IN: {
                            Intent intent = new Intent(LogInActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                            break;
                        }
                        case ERROR_CONNECTION:
                            // Reconnects first, so the delayed retry has a chance to find a
                            // working connection.
                            xmppConnectionService.reconnectAccount(false);
                            // Retry once after reconnecting
                            if(retry) {
                                showProgress();
                                // The task runs on the timer's thread after 2500 ms and repeats
                                // the request with retry false. Trace: the first call gets
                                // ERROR_CONNECTION with retry true, so it waits 2.5 s and calls
                                // again. If that second call also gets ERROR_CONNECTION, retry is
                                // false and the connection_lost alert is shown instead.
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        hideProgress();
                                        sendRegisterRequest(dialog,email,code,false);
                                    }
                                }, 2500);
                            }
                            else {
                                // Reached on the second connection failure, so the retries stop
                                // here.
                                new AlertDialog.Builder(LogInActivity.this)
                                        .setMessage(getString(R.string.connection_lost))
                                        .setPositiveButton(getString(R.string.ok), null).show();
                            }
                            break;
                        case ERROR_UNKNOWN:
                            new AlertDialog.Builder(LogInActivity.this)
                                    .setMessage(getString(R.string.an_error_ocurred))
                                    .setPositiveButton(getString(R.string.ok), null).show();
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            break;
                    }
                });
            }
        });
    }

    /**
     * Asks for a sign-in code to be sent to email. Any success response opens the code dialog in
     * SIGN_IN mode. Error handling follows sendRegisterRequest, with the same single delayed
     * retry.
     */
    final void sendSignInChallengeRequest(final String email, final boolean retry) {
        xmppConnectionService.getRegistrationService().sendSignInChallengeRequest(email, new Callback<RegistrationService.RegistrationResponse>() {
            @Override
            public void success(final RegistrationService.RegistrationResponse response) {
                // The response value is not checked; every success leads to the code dialog.
                runOnUiThread(() -> showEnterChallengeDialog(email, Mode.SIGN_IN));
            }

            @Override
            public void error(final RegistrationService.RegistrationResponse response) {
                runOnUiThread(() -> {
                    switch(response) {
                        case ERROR_CONNECTION:
                            xmppConnectionService.reconnectAccount(false);
                            if(retry) {
                                showProgress();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        hideProgress();
                                        // retry false makes this the last attempt; another
                                        // connection error shows an alert.
                                        sendSignInChallengeRequest(email,false);
                                    }
                                }, 2500);
                            }
                            else {
                                new AlertDialog.Builder(LogInActivity.this)
                                        .setMessage(getString(R.string.connection_lost))
                                        .setPositiveButton(getString(R.string.ok), null).show();
                            }
                            break;
                        case ERROR_ALREADY_LOGGED_IN: {
                            Intent intent = new Intent(LogInActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                            break;
                        }
                        // Covers every other error response with the generic message.
                        default:
                            new AlertDialog.Builder(LogInActivity.this)
                                    .setMessage(getString(R.string.an_error_ocurred))
                                    .setPositiveButton(getString(R.string.ok), null).show();
                            break;
                    }
                });
            }
        });
    }

    /**
     * Register counterpart of sendSignInChallengeRequest. Success opens the code dialog in
     * REGISTER mode, so OK will call sendRegisterRequest.
     */
    final void sendRegisterChallengeRequest(final String email, final boolean retry) {
        xmppConnectionService.getRegistrationService().sendRegisterChallengeRequest(email, new Callback<RegistrationService.RegistrationResponse>() {
            @Override
            public void success(final RegistrationService.RegistrationResponse response) {
                runOnUiThread(() -> showEnterChallengeDialog(email,Mode.REGISTER));
            }

            @Override
            public void error(final RegistrationService.RegistrationResponse response) {
                runOnUiThread(() -> {
                    switch(response) {
                        case ERROR_CONNECTION:
                            xmppConnectionService.reconnectAccount(false);
                            if(retry) {
                                showProgress();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        hideProgress();
                                        // Repeats once with retry false, as in the other request
                                        // methods.
                                        sendRegisterChallengeRequest(email,false);
                                    }
                                }, 2500);
                            }
                            else {
                                new AlertDialog.Builder(LogInActivity.this)
                                        .setMessage(getString(R.string.connection_lost))
                                        .setPositiveButton(getString(R.string.ok), null).show();
                            }
                            break;
                        case ERROR_ALREADY_LOGGED_IN: {
                            Intent intent = new Intent(LogInActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                            break;
                        }
                        // Any other error gets the generic alert, and no dialog is open yet at
                        // this stage.
                        default:
                            new AlertDialog.Builder(LogInActivity.this)
                                    .setMessage(getString(R.string.an_error_ocurred))
                                    .setPositiveButton(getString(R.string.ok), null).show();
                            break;
                    }
                });

            }
        });
    }

    /**
     * Sends the typed code for sign-in. Here the dialog is never null, because it is only called
     * from the dialog's OK button or from its own retry.
     */
    final void sendSignInRequest(final EnterChallengeDialog dialog, final String email, final String code, final boolean retry) {
        xmppConnectionService.getRegistrationService().sendSignInRequest(email, code, new Callback<RegistrationService.RegistrationResponse>() {
            @Override
            public void success(final RegistrationService.RegistrationResponse response) {
                runOnUiThread(() -> {
                    switch(response) {
                        case DID_SIGN_IN:
                            // Clears the touch block that DID_COMPLETE_CHALLENGE or a retry may
                            // have set.
                            hideProgress();
                            Intent intent = new Intent(LogInActivity.this, MainActivity.class);
                            // The "signed-in" extra is set only on this path; the register paths
                            // start MainActivity without extras.
                            intent.putExtra("signed-in", true);
                            startActivity(intent);
                            finish();
                            break;
                        // Dismisses the dialog and shows the progress bar, which also blocks
                        // touches. Of the branches here, only DID_SIGN_IN hides it again.
                        case DID_COMPLETE_CHALLENGE:
                            dialog.dismiss();
                            showProgress();
                            break;
                    }
                });

            }

            @Override
            public void error(final RegistrationService.RegistrationResponse response) {
                runOnUiThread(() -> {
                    switch(response) {
                        case ERROR_TOO_MANY_ATTEMPTS:
                            new AlertDialog.Builder(LogInActivity.this)
                                    .setMessage(getString(R.string.too_many_attempts))
                                    .setPositiveButton(getString(R.string.ok), null).show();
                            break;
                        case ERROR_EMAIL_ALREADY_IN_USE:
                            new AlertDialog.Builder(LogInActivity.this)
                                    .setMessage(getString(R.string.email_already_in_use))
                                    .setPositiveButton(getString(R.string.ok), null).show();
                            // The dialog is closed here, unlike the wrong-code case below, which
                            // keeps it open.
                            dialog.dismiss();
                            break;
                        case ERROR_WRONG_CODE:
                            dialog.showError();
                            break;
                        // Both an unknown account and an unknown error fall through to the same
                        // generic alert.
                        case ERROR_UNKNOWN_ACCOUNT:
                        case ERROR_UNKNOWN:
                            new AlertDialog.Builder(LogInActivity.this)
                                    .setMessage(getString(R.string.an_error_ocurred))
                                    .setPositiveButton(getString(R.string.ok), null).show();
                            break;
                        case ERROR_ALREADY_LOGGED_IN:
                            Intent intent = new Intent(LogInActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                            break;
                        case ERROR_CONNECTION:
                            xmppConnectionService.reconnectAccount(false);
                            if(retry) {
                                showProgress();
                                // Same single delayed retry as in the other request methods. The
                                // same dialog, email and code are reused, and retry is false.
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        hideProgress();
                                        sendSignInRequest(dialog,email,code, false);
                                    }
                                }, 2500);
                            }
                            else {
                                new AlertDialog.Builder(LogInActivity.this)
                                        .setMessage(getString(R.string.connection_lost))
                                        .setPositiveButton(getString(R.string.ok), null).show();
                            }
                            break;

                    }
                });


            }
        });
    }

    /**
     * Reuses the one dialog instance and sets its message to include the email. The OK handler is
     * attached in the show listener because getButton returns the button only once the dialog is
     * shown. Replacing the button's own click listener keeps the dialog open after OK, so a wrong
     * code can be corrected. Each call installs a new listener that captures this call's email and
     * mode.
     */
    final void showEnterChallengeDialog(final String email, final Mode mode) {
        EnterChallengeDialog dialog = enterChallengeDialog;
        dialog.setMessage(getString(R.string.code_has_been_sent,email));
        dialog.setOnShowListener(di -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                String code = dialog.getCode();
                // An empty code is rejected locally and no request is sent.
                if (code.isEmpty()) {
                    dialog.showError();
                }
                else {
                    if (mode == Mode.SIGN_IN) {
                        // Each OK press starts a fresh request that may retry once.
                        sendSignInRequest(dialog, email, code, true);
                    }
                    else if (mode == Mode.REGISTER){
                        sendRegisterRequest(dialog, email, code, true);
                    }
                }
            });
        });
        dialog.show();
    }

    final void showProgress() {
        // runOnUiThread runs the block at once when already on the UI thread, and posts it
        // otherwise.
        runOnUiThread(() -> {

            progressBar.setVisibility(View.VISIBLE);
            // Block touches while a request is pending
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            );
        });
    }

    /**
     * Called from the timer tasks, which run off the UI thread, so the view and window changes
     * must be posted to it.
     */
    final void hideProgress() {
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        });
    }


    /**
     * Dialog with a code field above a hidden wrong-code message. It is an inner class, so it uses
     * the activity's getString and getApplicationContext.
     */
    class EnterChallengeDialog extends AlertDialog {
        private LinearLayout layout;
        private TextView errorMessage;
        private EditText codeET;

        protected EnterChallengeDialog(Context context) {
            super(context);
            this.setupLayout(context);
            // Autofill exclusion exists only from API 26 (Android O), hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layout.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            }
            // Back and outside touches do not close it. Only the buttons or the request callbacks
            // do.
            setCancelable(false);

            // Both buttons get null listeners. The positive one gets its real click handler in
            // showEnterChallengeDialog, and the negative one only closes the dialog.
            setButton(Dialog.BUTTON_POSITIVE, getString(R.string.ok), (DialogInterface.OnClickListener) null);
            setButton(Dialog.BUTTON_NEGATIVE,getString(R.string.dialog_cancel), (DialogInterface.OnClickListener) null);
        }

        private void setupLayout(Context context) {
            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);

            errorMessage = new TextView(context);
            errorMessage.setPadding(12,0,0,0);
            errorMessage.setText(getString(R.string.wrong_code));
            errorMessage.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
            // INVISIBLE rather than GONE keeps the message's space reserved, so the layout does
            // not shift when it appears.
            errorMessage.setVisibility(View.INVISIBLE);
            errorMessage.setFocusable(false);

            codeET = new EditText(context);
            // Plain text with suggestions turned off.
            codeET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            codeET.setGravity(Gravity.CENTER);

            codeET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Typing after a wrong code hides the wrong-code message.
                    errorMessage.setVisibility(View.INVISIBLE);
                }
            });
            codeET.requestFocus();

            // The code field is added first, so it sits above the error message.
            layout.addView(codeET);
            layout.addView(errorMessage);
            setView(layout);
        }

        public void hideError() {
            errorMessage.setVisibility(View.INVISIBLE);
        }

        public void showError() {
            errorMessage.setVisibility(View.VISIBLE);
        }

        public String getCode() {
            return codeET.getText().toString();
        }

        @Override
        public void dismiss() {
            // Setting the text to empty also fires the watcher, which hides any wrong-code message
            // before the next show.
            codeET.setText("");
            super.dismiss();
        }
    }


}
