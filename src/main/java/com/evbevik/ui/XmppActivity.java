/*
 * Base activity that keeps XmppConnectionService bound while it is visible. onStart starts and
 * binds the service, onStop unbinds it, and each connection calls the subclass's
 * onBackendConnected and then onConnectionStatusChanged. While resumed, a receiver for broadcasts
 * with action "1" reports the current account status through onConnectionStatusChanged again. The
 * class also tracks whether fragment commits are allowed, which is false from onSaveInstanceState
 * until onResumeFragments. It keeps display metrics and a FileBackend for subclasses to use.
 */
package com.evbevik.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.evbevik.entities.Account;
import com.evbevik.persistence.FileBackend;
import com.evbevik.services.XmppConnectionService;
import com.evbevik.utils.AppUtils;
import com.evbevik.xmpp.OnStatusChanged;

public abstract class XmppActivity extends AppCompatActivity {
    private static final String TAG = "XmppActivity";

    public FileBackend fileBackend;
    public XmppConnectionService xmppConnectionService;
    /**
     * True only between onServiceConnected and either a disconnect or onStop. Subclasses check it
     * before using xmppConnectionService.
     */
    public boolean xmppConnectionServiceBound = false;
    /** Set from bindService until unbindService, whether or not the service has connected yet. */
    private boolean backendBindingMade = false;
    private boolean receiversRegistered = false;

    /**
     * Read through allowFragmentCommit before committing fragments, so that no commit happens
     * after the state has been saved.
     */
    private boolean mAllowCommit;

    protected ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            XmppConnectionService.XmppConnectionBinder binder = (XmppConnectionService.XmppConnectionBinder) service;
            // Both subclass callbacks run only after the service reference and the bound flag are
            // set, so they can use the service directly.
            xmppConnectionService = binder.getService();
            xmppConnectionServiceBound = true;
            onBackendConnected();
            onConnectionStatusChanged(Account.getStatus());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // backendBindingMade is left set here, so onStop still unbinds the connection.
            xmppConnectionServiceBound = false;
        }
    };

    private BroadcastReceiver registrationStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "1".equals(intent.getAction())) {
                onStatusChangedListener.onStatusChanged();
            }
        }
    };

    protected DisplayMetrics metrics;

    protected void onStart() {
        super.onStart();
        // Every onStart binds again, because onStop clears the bound flag.
        if (!xmppConnectionServiceBound) {
            try {
                this.connectToBackend();
            } catch (IllegalStateException e) {
                // retry once a little later if the service can't be started right now
                new Handler().postDelayed(() -> {
                    try {
                        XmppActivity.this.connectToBackend();
                    }
                    catch (Exception ex) {}
                }, 200);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag keeps the receiver from being registered twice, or unregistered when it was
        // never registered.
        if (!this.receiversRegistered) {
            this.receiversRegistered = true;
            registerReceiver(this.registrationStatusReceiver, new IntentFilter("1"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.receiversRegistered) {
            this.receiversRegistered = false;
            unregisterReceiver(this.registrationStatusReceiver);
        }
    }

    protected abstract void onBackendConnected();

    protected abstract void onConnectionStatusChanged(int xmppConnectionStatus);

    void connectToBackend() throws IllegalStateException {
        Intent intent = new Intent(this, XmppConnectionService.class);
        intent.setAction("ui");
        startService(intent);
        // The binding is made on the application context, so onStop must unbind through that same
        // context.
        getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        backendBindingMade = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only after a binding was made, because unbinding a connection that is not bound
        // throws.
        if (backendBindingMade) {
            getApplicationContext().unbindService(mConnection);
            backendBindingMade = false;
            xmppConnectionServiceBound = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        // Both fields are set before super.onCreate, so they already hold values for anything the
        // superclass call triggers.
        this.fileBackend = FileBackend.Companion.getInstance(getApplicationContext());
        this.metrics = getResources().getDisplayMetrics();
        super.onCreate(savedInstanceState);
        this.mAllowCommit = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cleared before the superclass saves state, so no commit is attempted once saving has
        // begun.
        this.mAllowCommit = false;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResumeFragments() {
        // Set before the superclass call, so subclasses calling allowFragmentCommit after
        // super.onResumeFragments see true.
        this.mAllowCommit = true;
        super.onResumeFragments();
    }

    public boolean allowFragmentCommit() {
        return this.mAllowCommit;
    }

    protected SharedPreferences getPreferences() {
        return AppUtils.Companion.sharedPreferences(getApplicationContext());
    }

    public DisplayMetrics getDisplayMetrics() {
        return this.metrics;
    }

    public void setDisplayMetrics(DisplayMetrics dm) {
        this.metrics = dm;
    }

    /**
     * Called by the status receiver, so that each "1" broadcast re-reports the current account
     * status to the subclass.
     */
    private OnStatusChanged onStatusChangedListener = () -> XmppActivity.this.onConnectionStatusChanged(Account.getStatus());
}
