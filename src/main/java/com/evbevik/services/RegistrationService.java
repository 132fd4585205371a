/*
 * Runs the account's exchanges with the server as IQ requests and reports each outcome through a
 * callback with an enum value. Registration, sign-in and email change take two steps each: a
 * challenge request for an email address, then a request carrying the code sent to it. A
 * successful registration or sign-in stores the returned username and password on Account and in
 * shared preferences, then reconnects; sign-in may also load a backup and resync own numbers and
 * avatars. Blocking state is kept per contact as a block hash, and account deletion removes the
 * remote account before wiping local data.
 */
package com.evbevik.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.evbevik.CoconutStanzas;
import com.evbevik.R;
import com.evbevik.entities.Account;
import com.evbevik.entities.CocoContact;
import com.evbevik.persistence.Cache;
import com.evbevik.persistence.ImageCopyException;
import com.evbevik.ui.Callback;
import com.evbevik.ui.XmppActivity;
import com.evbevik.utils.AppUtils;
import com.evbevik.utils.CryptoHelper;
import com.evbevik.xml.Element;
import com.evbevik.xmpp.stanzas.IqPacket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds no state of its own beyond the service and its context; the account state it reads and
 * writes lives in Account's static members, Cache and the persistence store.
 */
public class RegistrationService {
    private static final String TAG = "RegistrationService";

    /**
     * Used for sending every request and for reaching the persistence store and the backup, media
     * and file services.
     */
    final XmppConnectionService xmppConnectionService;
    private final Context context;

    public RegistrationService(XmppConnectionService xmppConnectionService) {
        this.xmppConnectionService = xmppConnectionService;
        // The service is itself a Context, so the same object also serves for string resources in
        // unblockAndNotify.
        this.context = xmppConnectionService;
    }

    /**
     * Asks the server for the key that backups are encrypted with; when Account's status is not 1
     * nothing is sent and the callback gets error(null) at once.
     */
    public void fetchBackupEncryptionKey(final Callback<byte[]> callback) {
        if (Account.getStatus() != 1) {
            callback.error(null);
            return;
        }
        // The request carries 16 fresh random bytes, so each call sends a different request body.
        IqPacket request = CoconutStanzas.backupEncryptionKey(
                CryptoHelper.getBytes(16));
        this.xmppConnectionService.sendIqPacket(request, response -> {
            // A missing reply, a reply that is not a result, and a query without a key child all
            // end in the same error(null).
            if (response == null || response.getType() != IqPacket.TYPE_RESULT || !response.query().hasChild("key")) {
                callback.error(null);
                return;
            }
            // The key arrives as Base64 text without line breaks; the decoded bytes are handed to
            // the callback as they are.
            callback.success(Base64.decode(response.query().findChild("key").getContent(), Base64.NO_WRAP));
        });
    }

    /**
     * First step of registration: asks the server to send a code to the email address. Status 1 is
     * reported as ERROR_ALREADY_LOGGED_IN and any status other than 11 as ERROR_CONNECTION, so the
     * request goes out only at status 11.
     */
    public void sendRegisterChallengeRequest(final String email, final Callback<RegistrationResponse> callback) {
        if (Account.getStatus() == 1) {
            callback.error(RegistrationResponse.ERROR_ALREADY_LOGGED_IN);
            return;
        } else if (Account.getStatus() != 11) {
            callback.error(RegistrationResponse.ERROR_CONNECTION);
            return;
        }
        IqPacket request = CoconutStanzas.registerChallenge(email);
        this.xmppConnectionService.sendIqPacket(request, response -> {
            // Any reply type other than result gives ERROR_UNKNOWN; the reply's error code is not
            // looked at here.
            if (response.getType() == IqPacket.TYPE_RESULT) {
                callback.success(RegistrationResponse.DID_SEND_REGISTER_CHALLENGE);
            } else {
                callback.error(RegistrationResponse.ERROR_UNKNOWN);
            }
        });
    }

    /**
     * Second step of registration: sends the email and the received code, with the service's
     * random generator passed to the request builder, behind the same status guard as the
     * challenge request.
     */
    public void sendRegisterRequest(final String email, final String code, final Callback<RegistrationResponse> callback) {
        if (Account.getStatus() == 1) {
            callback.error(RegistrationResponse.ERROR_ALREADY_LOGGED_IN);
            return;
        } else if (Account.getStatus() != 11) {
            callback.error(RegistrationResponse.ERROR_CONNECTION);
            return;
        }
        IqPacket request = CoconutStanzas.register(email, code, this.xmppConnectionService.getRNG());
        this.xmppConnectionService.sendIqPacket(request, response -> {
            if (response.getType() == IqPacket.TYPE_RESULT && response.query().hasChild("username")
                    && response.query().hasChild("password")) {
                // On success the callback is told twice: DID_COMPLETE_CHALLENGE before anything is
                // stored, then DID_REGISTER after the account is saved and the reconnect is
                // started, so a callback has to handle both values.
                callback.success(RegistrationResponse.DID_COMPLETE_CHALLENGE);
                Element username_el = response.query().findChild("username");
                Element password_el = response.query().findChild("password");
                // The username is lowercased with the English locale so the stored name does not
                // depend on the device language; under a Turkish default locale, for example, "I"
                // would become a dotless "ı".
                String username = username_el.getContent().toLowerCase(Locale.ENGLISH);
                String password = password_el.getContent();
                // Each value is set on Account and then also saved to shared preferences, so the
                // in-memory account and its stored copy agree before the reconnect.
                Account.setOption(2, false);
                Account.setUsername(username);
                Account.setPassword(password);
                Account.setHasEnabledAccount(true);
                Account.saveUsernameInSharedPref(username);
                Account.savePasswordInSharedPref(password);
                Account.saveHasEnabledAccountInSharedPref(true);
                // The email is stored only when both email and code are non-null.
                if (email != null && code != null) {
                    Account.setEmail(email);
                    Account.saveEmailInSharedPref(email);
                }
                // The reconnect comes after all credentials are set, so the new connection starts
                // with them in place.
                this.xmppConnectionService.reconnectAccount(false);
                callback.success(RegistrationResponse.DID_REGISTER);
            } else if (response.getType() == IqPacket.TYPE_ERROR) {
                // The error element's code attribute is read as a number; for example code="409"
                // maps to ERROR_EMAIL_ALREADY_IN_USE, and any code not listed falls to
                // ERROR_UNKNOWN.
                int errorCode = Integer.parseInt(response.findChild("error").getAttribute("code"));
                switch (errorCode) {
                    case 405:
                        callback.error(RegistrationResponse.ERROR_WRONG_CODE);
                        break;
                    case 409:
                        callback.error(RegistrationResponse.ERROR_EMAIL_ALREADY_IN_USE);
                        break;
                    case 403:
                        callback.error(RegistrationResponse.ERROR_TOO_MANY_ATTEMPTS);
                        break;
                    default:
                        callback.error(RegistrationResponse.ERROR_UNKNOWN);
                        break;
                }
            } else
                callback.error(RegistrationResponse.ERROR_UNKNOWN);
        });
    }

    /**
     * First step of sign-in, with the same status guard and reply handling as the register
     * challenge; a result reply gives DID_SEND_SIGN_IN_CHALLENGE.
     */
    public void sendSignInChallengeRequest(final String email, final Callback<RegistrationResponse> callback) {
        if (Account.getStatus() == 1) {
            callback.error(RegistrationResponse.ERROR_ALREADY_LOGGED_IN);
            return;
        } else if (Account.getStatus() != 11) {
            callback.error(RegistrationResponse.ERROR_CONNECTION);
            return;
        }
        IqPacket request = CoconutStanzas.signInChallenge(email);
        this.xmppConnectionService.sendIqPacket(request, response -> {
            if (response.getType() == IqPacket.TYPE_RESULT) {
                callback.success(RegistrationResponse.DID_SEND_SIGN_IN_CHALLENGE);
            } else {
                callback.error(RegistrationResponse.ERROR_UNKNOWN);
            }
        });
    }

    /**
     * Second step of sign-in. Besides storing the credentials as registration does, it restores
     * the account's data from the reply: a backup, the list of own numbers and their avatars.
     */
    public void sendSignInRequest(final String email, final String code, final Callback<RegistrationResponse> callback) {
        if (Account.getStatus() == 1) {
            callback.error(RegistrationResponse.ERROR_ALREADY_LOGGED_IN);
            return;
        } else if (Account.getStatus() != 11) {
            callback.error(RegistrationResponse.ERROR_CONNECTION);
            return;
        }
        IqPacket request = CoconutStanzas.signIn(email, code, this.xmppConnectionService.getRNG());
        this.xmppConnectionService.sendIqPacket(request, response -> {
            if (response.getType() == IqPacket.TYPE_RESULT && response.query().hasChild("username")
                    && response.query().hasChild("password")) {
                // As with registration, DID_COMPLETE_CHALLENGE is sent first; each success path
                // below later sends DID_SIGN_IN as well.
                callback.success(RegistrationResponse.DID_COMPLETE_CHALLENGE);
                Element username_el = response.query().findChild("username");
                Element password_el = response.query().findChild("password");
                String username = username_el.getContent().toLowerCase(Locale.ENGLISH);
                String password = password_el.getContent();
                Account.setOption(2, false);
                Account.setUsername(username);
                Account.setPassword(password);
                Account.setHasEnabledAccount(true);
                Account.saveUsernameInSharedPref(username);
                Account.savePasswordInSharedPref(password);
                Account.saveHasEnabledAccountInSharedPref(true);
                // Unlike registration, the email is stored here without a null check on email or
                // code.
                Account.setEmail(email);
                Account.saveEmailInSharedPref(email);
                // Without a "numbers" child this is null, and syncOwnNumbers leaves the numbers as
                // they are.
                final Element numbers = response.query().findChild("numbers");
                // The last backup time is set to now on every successful sign-in, before any
                // backup is loaded.
                this.xmppConnectionService.getBackupService().saveLastBackupTime(System.currentTimeMillis());
                // Only a reply with a backup-encryption-key child starts a backup load; the key is
                // Base64 without line breaks.
                if (response.query().hasChild("backup-encryption-key")) {
                    final byte[] key = Base64.decode(
                            response.query().findChild("backup-encryption-key").getContent(), Base64.NO_WRAP);
                    this.xmppConnectionService.getBackupService().load(key, new Callback() {
                        @Override
                        public void success(Object object) {
                            // After a loaded backup, every contact is set to unsubscribed, the
                            // numbers are synced and the avatars are fetched, in that order,
                            // before the reconnect.
                            setAllContactsToUnsubscribed();
                            syncOwnNumbers(numbers);
                            fetchOwnAvatars();
                            xmppConnectionService.reconnectAccount(false);
                            callback.success(RegistrationResponse.DID_SIGN_IN);
                        }

                        @Override
                        public void error(Object object) {
                            // A failed backup load does not fail the sign-in: the numbers are
                            // still synced and DID_SIGN_IN is still reported, but contacts and
                            // avatars are left as they are.
                            syncOwnNumbers(numbers);
                            xmppConnectionService.reconnectAccount(false);
                            callback.success(RegistrationResponse.DID_SIGN_IN);
                        }
                    });
                } else {
                    // Without a backup key only the numbers are synced; contacts and avatars are
                    // not touched.
                    syncOwnNumbers(numbers);
                    this.xmppConnectionService.reconnectAccount(false);
                    callback.success(RegistrationResponse.DID_SIGN_IN);
                }
            } else if (response.getType() == IqPacket.TYPE_ERROR) {
                Element e = response.findChild("error");
                // Unlike registration, 404 maps to ERROR_UNKNOWN_ACCOUNT here and 409 is not
                // handled, so it falls to ERROR_UNKNOWN.
                int errorCode = Integer.parseInt(e.getAttribute("code"));
                switch (errorCode) {
                    case 404:
                        callback.error(RegistrationResponse.ERROR_UNKNOWN_ACCOUNT);
                        break;
                    case 405:
                        callback.error(RegistrationResponse.ERROR_WRONG_CODE);
                        break;
                    case 403:
                        callback.error(RegistrationResponse.ERROR_TOO_MANY_ATTEMPTS);
                        break;
                    default:
                        callback.error(RegistrationResponse.ERROR_UNKNOWN);
                }
            } else
                callback.error(RegistrationResponse.ERROR_UNKNOWN);
        });
    }

    /**
     * Asks for a code to confirm a new email address; unlike registration and sign-in, there is no
     * status check before the request is sent.
     */
    public void sendUpdateEmailChallenge(final String email, final Callback<RegistrationResponse> callback) {
        IqPacket request = CoconutStanzas.updateEmailChallenge(email);
        this.xmppConnectionService.sendIqPacket(request, response -> {
            if (response.getType() == IqPacket.TYPE_RESULT) {
                callback.success(RegistrationResponse.DID_SEND_UPDATE_EMAIL_CHALLENGE);
            } else {
                callback.error(RegistrationResponse.ERROR_UNKNOWN);
            }
        });
    }

    /**
     * Sends the new email with its code; only a result reply stores the email on Account and in
     * preferences, so a failed change leaves the old address in place.
     */
    public void sendUpdateEmailRequest(final String email, final String code, final Callback<RegistrationResponse> callback) {
        IqPacket request = CoconutStanzas.updateEmail(email, code);
        this.xmppConnectionService.sendIqPacket(request, response -> {
            if (response.getType() == IqPacket.TYPE_RESULT) {
                Account.setEmail(email);
                Account.saveEmailInSharedPref(email);
                callback.success(RegistrationResponse.DID_UPDATE_EMAIL);
            } else if (response.getType() == IqPacket.TYPE_ERROR) {
                // Same code mapping as registration: 405 wrong code, 409 address in use, 403 too
                // many attempts, anything else unknown.
                int errorCode = Integer.parseInt(response.findChild("error").getAttribute("code"));
                switch (errorCode) {
                    case 405:
                        callback.error(RegistrationResponse.ERROR_WRONG_CODE);
                        break;
                    case 409:
                        callback.error(RegistrationResponse.ERROR_EMAIL_ALREADY_IN_USE);
                        break;
                    case 403:
                        callback.error(RegistrationResponse.ERROR_TOO_MANY_ATTEMPTS);
                        break;
                    default:
                        callback.error(RegistrationResponse.ERROR_UNKNOWN);
                        break;
                }
            } else
                callback.error(RegistrationResponse.ERROR_UNKNOWN);
        });
    }

    /**
     * Makes the local set of active numbers match the server's list. For example, with active
     * numbers [1, 2] and a list of [2, 3], number 1 is deactivated, 2 is left alone and 3 is
     * inserted.
     */
    final void syncOwnNumbers(Element numbersEl) {
        if (numbersEl == null) {
            // An element with no children is not treated like null: it deactivates every active
            // number.
            return;
        }
        final ArrayList<Long> active = Cache.getActiveNumbers();
        final List<Element> numbersFromSync = numbersEl.getChildren();
        ArrayList<Long> onlyFromSync = new ArrayList<>();
        for (Element e : numbersFromSync) {
            // Each child's text has to be a decimal number; otherwise Long.valueOf throws a
            // NumberFormatException, which leaves this method.
            onlyFromSync.add(Long.valueOf(e.getContent()));
        }
        for (Long activeLnum : active) {
            // contains on a list of Long compares with equals, so the values match even when they
            // are different Long objects.
            if (!onlyFromSync.contains(activeLnum)) {
                this.xmppConnectionService.persistenceService.deactivateNumber(activeLnum);
            }
        }
        for (Long syncLnum : onlyFromSync) {
            if (!active.contains(syncLnum)) {
                this.xmppConnectionService.persistenceService.insertNumber(syncLnum, 0);
            }
        }
    }

    final void setAllContactsToUnsubscribed() {
        this.xmppConnectionService.persistenceService.unsubscribeContacts();
    }

    /**
     * Walks every cached number: inactive ones are marked as synced with no avatar at once, and
     * active ones get their avatar downloaded by lnum. Every outcome (a copied avatar, a failed
     * copy or a failed download) ends with the number marked synced and saved; only a copied
     * avatar sets hasAvatar to true.
     */
    final void fetchOwnAvatars() {
        final Enumeration<com.evbevik.entities.Number> numbers = Cache.getAllNumbers();
        while (numbers.hasMoreElements()) {
            final com.evbevik.entities.Number number = numbers.nextElement();
            if (!number.isActive()) {
                number.setAvatarSyncd(true);
                number.setHasAvatar(false);
                this.xmppConnectionService.persistenceService.updateNumber(number);
            } else {
                // Downloads may finish after this loop has returned; each callback captures its
                // own number.
                this.xmppConnectionService.getMediaService().downloadAvatar(number.getLNum(), new Callback<Bitmap>() {
                    @Override
                    public void success(Bitmap object) {
                        try {
                            // The avatar file is keyed by the number's id, not by its lnum.
                            xmppConnectionService.getFileBackend().copyAvatarToPrivateStorage(
                                    number.getId().toString(), object, true);
                            number.setAvatarSyncd(true);
                            number.setHasAvatar(true);
                            RegistrationService.this.xmppConnectionService.persistenceService.updateNumber(number);
                        } catch (ImageCopyException e) {
                            number.setAvatarSyncd(true);
                            number.setHasAvatar(false);
                            RegistrationService.this.xmppConnectionService.persistenceService.updateNumber(number);
                        }
                    }

                    @Override
                    public void error(Bitmap object) {
                        number.setAvatarSyncd(true);
                        number.setHasAvatar(false);
                        RegistrationService.this.xmppConnectionService.persistenceService.updateNumber(number);
                    }
                });
            }
        }
    }

    /**
     * Fetches the server's block list as a map from block hash to lnum; a reply that is not a
     * result, or that has no blocked child, gives error(null).
     */
    public void fetchBlockedContacts(final Callback<Map<String, Long>> cb) {
        IqPacket packet = CoconutStanzas.getBlockedContacts();
        xmppConnectionService.sendIqPacket(packet, iq -> {
            if (iq.getType() == IqPacket.TYPE_RESULT && iq.query().hasChild("blocked")) {
                Element blockedContactsEl = iq.query().findChild("blocked");
                HashMap<String, Long> hashes = parseBlockedList(blockedContactsEl);
                cb.success(hashes);
            } else
                cb.error(null);
        });
    }

    private HashMap<String, Long> parseBlockedList(Element blockedEl) {
        HashMap<String, Long> hashMap = new HashMap<>();
        for (Element blockEl :
                blockedEl.getChildren("block")) {
            // If two entries share a hash, the later one wins, because put replaces the earlier
            // value.
            hashMap.put(blockEl.getAttribute("hash"),
                    Long.valueOf(blockEl.getAttribute("lnum")));
        }
        return hashMap;
    }

    /**
     * Blocks the contact's lnum on the server; the hash the server returns is set on the contact
     * and persisted before the callback receives it.
     */
    public void blockContact(final CocoContact contact, final Callback<String> cb) {
        IqPacket packet = CoconutStanzas.blockContact(contact.getLNum());
        xmppConnectionService.sendIq(packet, iq -> {
            if (iq.getType() == IqPacket.TYPE_RESULT && iq.query().hasChild("block")) {
                Element blockEl = iq.query().findChild("block");
                String hash = blockEl.getContent();
                contact.setBlockHash(hash);
                xmppConnectionService.persistenceService.updateContact(contact);
                cb.success(hash);
            } else {
                cb.error("");
            }
        });
    }

    /**
     * contact may be null, as unblockAndNotify passes it; the hash alone then decides what gets
     * unblocked.
     */
    public void unblockContact(final CocoContact contact, final String hash, final Callback<List<String>> cb) {
        /*
        The server answers with all hashes that were unblocked; which contacts they belong to
        is checked locally.
         */
        IqPacket packet = CoconutStanzas.unblockContact(hash);
        xmppConnectionService.sendIq(packet, iq -> {
            if (iq.getType() == IqPacket.TYPE_RESULT) {
                if (contact != null) {
                    contact.setBlockHash(null);
                }
                Element query = iq.query();
                List<String> unblockHashList = parseHashList(query);
                // The requested hash is added if the server left it out, so its contact is cleared
                // too and the callback's list always contains it.
                if (!unblockHashList.contains(hash)) {
                    unblockHashList.add(hash);
                }
                // clear the block hash on every contact the hashes apply to
                for (String h :
                        unblockHashList) {
                    // Each hash is looked up in the cache, so contacts other than the one passed
                    // in can be cleared as well; a hash with no matching contact is skipped.
                    CocoContact c = Cache.getContactByBlockHash(h);
                    if (c != null) {
                        c.setBlockHash(null);
                        xmppConnectionService.persistenceService.updateContact(c);
                    }
                }
                cb.success(unblockHashList);
            } else
                cb.error(null);
        });
    }

    /**
     * Unblocks a contact from an activity and shows the outcome in a dialog. When the status is
     * not 1, no request is sent and a dialog asks the user to connect instead.
     */
    public void unblockAndNotify(final XmppActivity activity, final CocoContact contact) {
        if (Account.getStatus() != 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(context.getString(R.string.no_connection))
                    .setMessage(context.getString(R.string.please_connect_to_unblock))
                    .setPositiveButton(context.getString(R.string.block), null)
                    .show();
            return;
        }
        // Passes null for the contact, so only the contact's stored block hash drives the unblock
        // and the cache lookup.
        activity.xmppConnectionService.getRegistrationService().unblockContact(null, contact.getBlockHash(), new Callback<List<String>>() {
            @Override
            public void success(List<String> object) {
                // Dialogs must be shown on the UI thread and the reply callback is not known to
                // run there, so each dialog is built inside runOnUiThread.
                activity.runOnUiThread(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(context.getString(R.string.contact_is_unblocked))
                            .setPositiveButton("ok", null).show();
                });
            }

            @Override
            public void error(List<String> object) {
                activity.runOnUiThread(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(context.getString(R.string.an_error_ocurred))
                            .setPositiveButton(context.getString(R.string.ok), null).show();
                });
            }
        });
    }

    /**
     * Collects the text of every unblock child of the query; a query without any gives an empty
     * list, which unblockContact can still add to.
     */
    private ArrayList<String> parseHashList(Element unblockEl) {
        ArrayList<String> hashList = new ArrayList<>();
        for (Element e : unblockEl.getChildren("unblock")) {
            hashList.add(e.getContent());
        }
        return hashList;
    }

    /**
     * Deletes the account on the server and then all local data. Only status 1 lets the request go
     * out; otherwise ERROR_CONNECTION is reported at once.
     */
    public void deleteAccount(final Callback<DeleteAccountResponse> callback) {
        if (Account.getStatus() != 1) {
            callback.error(DeleteAccountResponse.ERROR_CONNECTION);
            return;
        }
        // The avatar deletions start on a background thread before the delete request is sent and
        // are not waited for.
        clearRemoteRessources();
        // The request lists the lnum of every active contact as a decimal string.
        IqPacket request = CoconutStanzas.deleteAccount(subscriptionsFromContacts(Cache.getActiveContacts()));
        xmppConnectionService.sendIq(request, response -> {
            if (response.getType() == IqPacket.TYPE_RESULT) {
                //remote account was deleted. start local cleanup
                xmppConnectionService.disconnect(true);
                boolean didDelete = true;
                Account.delete();

                boolean sqlCleaned = xmppConnectionService.persistenceService.clearDatabase();
                if (!sqlCleaned)
                    Log.e(TAG, "Could not delete sql database");
                // Each cleanup step has already run before its result is combined, so one failure
                // does not skip the later steps; any false result makes didDelete false.
                didDelete = didDelete & sqlCleaned;
                boolean filesCleaned = xmppConnectionService.getFileBackend().clear();
                if (!filesCleaned)
                    Log.e(TAG, "Could not delete media store");
                didDelete = didDelete & filesCleaned;
                // The encryption store is cleared only when that service exists; a null service
                // counts as success.
                if (xmppConnectionService.end2EndEncryptionService != null) {
                    boolean endToEndCleaned = xmppConnectionService.end2EndEncryptionService.clear();
                    if (!endToEndCleaned)
                        Log.e(TAG, "Could not delete encryption store");
                    didDelete = didDelete & endToEndCleaned;
                }
                boolean sharedPreferencesCleaned = clearSharedPreferences();
                if (!sharedPreferencesCleaned)
                    Log.e(TAG, "Could not delete preferences");
                didDelete = didDelete & sharedPreferencesCleaned;
                if (didDelete)
                    callback.success(DeleteAccountResponse.DID_DELETE_ACCOUNT);
                else {
                    // The reinstall_needed flag is written after the preferences were cleared, so
                    // the clear cannot remove it and reinstallNeeded reports true afterwards.
                    putReinstallNeeded();
                    callback.error(DeleteAccountResponse.ERROR_LOCAL_CLEANUP);
                }
            } else {
                // A failed remote deletion leaves all local data untouched.
                callback.error(DeleteAccountResponse.ERROR_UNKNOWN);
            }
        });
    }

    /**
     * Turns each contact into its lnum as a string, so lnum 42 becomes "42"; the enumeration is
     * used up by the walk.
     */
    private ArrayList<String> subscriptionsFromContacts(Enumeration<CocoContact> contacts) {
        final ArrayList<String> subscriptions = new ArrayList<>();
        while (contacts.hasMoreElements()) {
            subscriptions.add(String.valueOf(contacts.nextElement().getLNum()));
        }
        return subscriptions;
    }

    private void clearRemoteRessources() {
        new Thread(() -> {
            for (Long num: Cache.getActiveNumbers()) {
                try {
                    // Failures to post a deletion are dropped; the loop goes on with the next
                    // number.
                    xmppConnectionService.getMediaService().postAvatarDeleted(num, null);
                } catch (IOException ignored) {
                }
            }
        }).start();
    }

    /**
     * Clears every preference except the server address and retries once with a new editor if the
     * first commit fails; returns whether the last commit succeeded.
     */
    private boolean clearSharedPreferences() {
        SharedPreferences.Editor editor = keepServerAddress(xmppConnectionService.getPreferences().edit());
        // commit writes at once and returns whether the write succeeded, unlike apply, which is
        // why its result can be checked here.
        boolean successful = editor.clear().commit();
        if (successful)
            return true;
        // The retry builds a new editor and reads the server address from the preferences again.
        editor = keepServerAddress(xmppConnectionService.getPreferences().edit());
        return editor.clear().commit();
    }

    /**
     * The server's address is a setting of the device, not of the account: it is put into the
     * editor, and an editor's own values outlive its clear().
     */
    private SharedPreferences.Editor keepServerAddress(SharedPreferences.Editor editor) {
        // Values are read from the stored preferences, not from the editor, so each key is copied
        // only when it is stored; with no xmpp_port stored, for example, the port stays absent and
        // the 5222 fallback is never used.
        SharedPreferences preferences = xmppConnectionService.getPreferences();
        if (preferences.contains("xmpp_host"))
            editor.putString("xmpp_host", preferences.getString("xmpp_host", null));
        if (preferences.contains("xmpp_port"))
            editor.putInt("xmpp_port", preferences.getInt("xmpp_port", 5222));
        if (preferences.contains("https_base"))
            editor.putString("https_base", preferences.getString("https_base", null));
        return editor;
    }

    private void putReinstallNeeded() {
        // apply writes in the background and reports no failure.
        xmppConnectionService.getPreferences().edit().putBoolean("reinstall_needed", true).apply();
    }

    /**
     * Static and given only a Context, so it can be asked without a RegistrationService; it is
     * false when the flag was never written.
     */
    public static boolean reinstallNeeded(Context context) {
        return AppUtils.Companion.sharedPreferences(context).getBoolean("reinstall_needed", false);
    }

    /**
     * In the methods above, DID_ values go only to success and ERROR_ values only to error, and
     * DID_COMPLETE_CHALLENGE comes before DID_REGISTER or DID_SIGN_IN.
     */
    public enum RegistrationResponse {
        DID_REGISTER,
        DID_SIGN_IN,
        DID_UPDATE_EMAIL,
        DID_SEND_SIGN_IN_CHALLENGE,
        DID_SEND_REGISTER_CHALLENGE,
        DID_SEND_UPDATE_EMAIL_CHALLENGE,
        DID_COMPLETE_CHALLENGE,
        ERROR_ALREADY_LOGGED_IN,
        ERROR_UNKNOWN_ACCOUNT,
        ERROR_EMAIL_ALREADY_IN_USE,
        ERROR_TOO_MANY_ATTEMPTS,
        ERROR_WRONG_CODE,
        ERROR_CONNECTION,
        ERROR_UNKNOWN
    }

    /**
     * ERROR_LOCAL_CLEANUP means the server accepted the deletion but at least one local store
     * could not be cleared.
     */
    public enum DeleteAccountResponse {
        DID_DELETE_ACCOUNT,
        ERROR_LOCAL_CLEANUP,
        ERROR_CONNECTION,
        ERROR_UNKNOWN
    }
}
