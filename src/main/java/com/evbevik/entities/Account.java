package com.evbevik.entities;

import android.content.Context;
import android.content.SharedPreferences;

import com.evbevik.Common;

/**
 * The one account of the app: credentials kept in the preferences file, the connection status and
 * option flags kept in memory. Status values: -1 offline, 0 connecting, 1 online, 2 no internet,
 * 3 unauthorized, 5 server not found, 9 registered, 11 connected for registration or sign-in.
 * Option 1 means no connection is started; option 2 means the account still has to be registered
 * or signed in.
 */
public final class Account {
    /**
     * Read and written from several threads without the lock; setStatus is not synchronized.
     */
    public static volatile int status = -1;
    public static volatile String email;

    private static final String SERVER = "evbevik.com";
    private static final String PREF_USERNAME = "username";
    private static final String PREF_PASSWORD = "password";
    private static final String PREF_HAS_ENABLED_ACCOUNT = "has_enabled_account";
    private static final String PREF_EMAIL = "email";

    /**
     * The application context, so holding it statically keeps no activity alive.
     */
    private static Context context;
    private static volatile String username;
    private static volatile String password;
    private static volatile String resource = "mobile";
    private static volatile boolean hasEnabledAccount;
    private static volatile int options;

    private Account() {
    }

    /**
     * Loads the stored credentials once per application; later calls change nothing, the status
     * included.
     */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        // The same application object means nothing is reloaded, and in-memory changes since the
        // first call survive.
        if (Account.context == app) {
            return;
        }
        Account.context = app;
        SharedPreferences prefs = prefs();
        username = prefs.getString(PREF_USERNAME, null);
        password = prefs.getString(PREF_PASSWORD, null);
        hasEnabledAccount = prefs.getBoolean(PREF_HAS_ENABLED_ACCOUNT, false);
        email = prefs.getString(PREF_EMAIL, null);
        // Option 2 is set when either credential is missing.
        setOption(2, username == null || password == null);
    }

    private static SharedPreferences prefs() {
        // Only valid after init; before it, context is null.
        return context.getSharedPreferences(Common.APP_NAME, Context.MODE_PRIVATE);
    }

    public static int getStatus() {
        return status;
    }

    public static void setStatus(int status) {
        Account.status = status;
    }

    public static synchronized boolean isOptionSet(int option) {
        // option is a bit index and must lie in 0..31: option 2 tests the mask 4.
        return (options & (1 << option)) != 0;
    }

    public static synchronized void setOption(int option, boolean set) {
        // Synchronized because this is a read-modify-write; volatile alone would not make it
        // atomic.
        options = set ? options | (1 << option) : options & ~(1 << option);
    }

    public static String getServer() {
        return SERVER;
    }

    /**
     * username@server, or null before there is a username.
     */
    public static String getJid() {
        // Read into a local once, so a concurrent delete cannot slip in between the null check and
        // the concatenation.
        String user = username;
        return user == null ? null : user + "@" + SERVER;
    }

    /**
     * username@server/resource, or null before there is a username.
     */
    public static String getFullJid() {
        String jid = getJid();
        return jid == null ? null : jid + "/" + resource;
    }

    public static String getResource() {
        return resource;
    }

    public static void setResource(String resource) {
        Account.resource = resource;
    }

    public static String getUsername() {
        return username;
    }

    /**
     * Changes memory only; saveUsernameInSharedPref persists it, and option 2 is left as it is.
     */
    public static void setUsername(String username) {
        Account.username = username;
    }

    public static String getPassword() {
        return password;
    }

    public static void setPassword(String password) {
        Account.password = password;
    }

    public static boolean hasEnabledAccount() {
        return hasEnabledAccount;
    }

    public static void setHasEnabledAccount(boolean hasEnabledAccount) {
        Account.hasEnabledAccount = hasEnabledAccount;
    }

    public static void setEmail(String email) {
        Account.email = email;
    }

    public static void saveUsernameInSharedPref(String username) {
        // commit writes synchronously and blocks the calling thread until the file is written.
        prefs().edit().putString(PREF_USERNAME, username).commit();
    }

    public static void savePasswordInSharedPref(String password) {
        prefs().edit().putString(PREF_PASSWORD, password).commit();
    }

    public static void saveHasEnabledAccountInSharedPref(boolean hasEnabledAccount) {
        prefs().edit().putBoolean(PREF_HAS_ENABLED_ACCOUNT, hasEnabledAccount).commit();
    }

    public static void saveEmailInSharedPref(String email) {
        prefs().edit().putString(PREF_EMAIL, email).commit();
    }

    /**
     * Forgets the credentials and the email, in memory and in the preferences, so that the account
     * has to be registered or signed in again.
     */
    public static synchronized void delete() {
        username = null;
        password = null;
        hasEnabledAccount = false;
        email = null;
        // All four keys go in one edit and one commit.
        prefs().edit().remove(PREF_USERNAME).remove(PREF_PASSWORD).remove(PREF_HAS_ENABLED_ACCOUNT)
                .remove(PREF_EMAIL).commit();
        // The status is left unchanged.
        setOption(2, true);
    }
}
