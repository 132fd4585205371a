/*
 * Backs up the user's numbers and contacts to a server in encrypted form, restores them, and
 * writes and reads a fuller local JSON backup that also holds chats, messages and calls. A remote
 * push hashes the username into a path token, obtains a key through the registration service,
 * wraps the formBase JSON in an envelope of version, IV, plaintext size and ciphertext, and posts
 * it. A successful upload stores its time in shared preferences, and maybePush reads that time to
 * allow at most one push a week. load runs the reverse path: download, decrypt, parse, insert,
 * then move the id counters past the restored ids. The local backup writes base.json and then zips
 * media; restoring inserts only rows whose owners match cached entries, then unzips media.
 */
package com.evbevik.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import com.evbevik.entities.Account;
import com.evbevik.entities.Chat;
import com.evbevik.entities.CocoCall;
import com.evbevik.entities.CocoContact;
import com.evbevik.entities.Message;
import com.evbevik.entities.Number;
import com.evbevik.persistence.Cache;
import com.evbevik.ui.Callback;
import com.evbevik.utils.CryptoHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupService {

    private static final String TAG = "BackupService";

    /**
     * Backup format version, written as "v" into both the envelope and the inner base object;
     * decryptAndParseBackup and the parse methods reject any other value.
     */
    private int version = 1;

    /**
     * Supplies preferences, persistence, the file backend, the registration service and the trust
     * manager that every other method here relies on.
     */
    private XmppConnectionService xmppConnectionService;

    public BackupService(XmppConnectionService xmppConnectionService) {
        this.xmppConnectionService = xmppConnectionService;
    }

    /**
     * Runs maybePush on a new thread so the caller is not blocked by the key fetch and upload; no
     * handle to the thread is kept.
     */
    public void maybePushAsync() {
        Thread thread = new Thread(this::maybePush);
        thread.start();
    }

    public void maybePush() {
        // Defaults to 0 when no backup was ever stored, so the first call always passes the weekly
        // check below.
        long lastBackup = this.getLastBackupTime();
        long now = System.currentTimeMillis();
        // at most one backup every seven days
        if (now - lastBackup < DateUtils.WEEK_IN_MILLIS) {
            return;
        }

        // The result is ignored here because upload itself records the backup time on success,
        // which is what the weekly check reads.
        push(new Callback() {
            @Override
            public void success(Object o) { }

            @Override
            public void error(Object o) { }
        });
    }

    /**
     * Without a username there is no token, and the method then returns without invoking
     * completion.
     */
    public void push(final Callback completion) {
        final String token = this.token();
        if (token == null) {
            return;
        }

        // The key arrives asynchronously, so building, encoding and uploading the envelope all
        // happen inside this callback.
        this.fetchKey(new Callback<byte[]>() {
            @Override
            public void success(byte[] key) {
                try {
                    JSONObject backup = form(key);
                    URL url = backupUploadURL(token);
                    byte[] data = backup.toString().getBytes("utf-8");
                    upload(data, url, completion);
                } catch (JSONException | UnsupportedEncodingException e) {
                    completion.error(null);
                }
            }

            @Override
            public void error(byte[] o) {
                completion.error(null);
            }
        });
    }

    /**
     * Sends the envelope bytes as the POST body. If no HTTP client can be built it returns without
     * invoking completion. A 2xx status stores the current time as the last backup time and
     * reports success; any other status or a network failure reports an error.
     */
    private void upload(byte[] payload, URL url, final Callback completion) {
        OkHttpClient httpClient = this.getHttpClient();
        if (httpClient == null) {
            return;
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), payload);
        Request request = new Request.Builder().
                url(url).
                post(body).
                build();
        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                if (response.isSuccessful()) {
                    saveLastBackupTime(System.currentTimeMillis());
                    completion.success(null);
                } else {
                    completion.error(null);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                completion.error(null);
            }
        });
    }




    /**
     * Restores only numbers and contacts from the server backup using the caller's key; every
     * failure is reported as completion.error with an empty string.
     */
    public void load(final byte[] decryptionKey, final Callback completion) {
        final String token = this.token();
        if (token == null) {
            completion.error("");
            return;
        }

        this.download(backupDownloadURL(token), new Callback<byte[]>() {
            @Override
            public void success(byte[] payload) {

                JSONObject backup = decryptAndParseBackup(decryptionKey, payload);
                if (backup == null) {
                    completion.error("");
                    return;
                }

                try {
                    // "ni" and "ci" are the highest ids used when the backup was formed, written
                    // by formBase from the counter lookups.
                    int lastNumberId = backup.getInt("ni");
                    int lastContactId = backup.getInt("ci");

                    ArrayList<Number> numbers = parseNumbers(backup);
                    ArrayList<CocoContact> contacts = parseContacts(backup);


                    // add numbers
                    for (Number number: numbers) {
                        xmppConnectionService.persistenceService.insertNumber(number, false);
                    }

                    // add contacts
                    for (CocoContact contact: contacts) {
                        xmppConnectionService.persistenceService.insertContact(contact, false);
                    }

                    // insert and delete a placeholder row to advance the autoincrement value
                    if (lastNumberId > 0) {
                        Number number = new Number(0L);
                        number.setId(lastNumberId+1);
                        PersistenceService service = xmppConnectionService.persistenceService;
                        service.insertNumber(number, false);
                        service.deleteNumber(number.getId());
                    }

                    if (lastContactId > 0) {
                        CocoContact contact = new CocoContact(0L);
                        contact.setId(lastContactId+1);
                        PersistenceService service = xmppConnectionService.persistenceService;
                        service.insertContact(contact, false);
                        service.deleteContact(contact.getId());
                    }

                    completion.success("");
                } catch (JSONException e) {
                    completion.error("");
                    return;
                }
            }

            @Override
            public void error(byte[] payload) {
                completion.error("");
            }
        });
    }

    /**
     * A fixed file name makes writeLocalBackup and loadLocalBackup meet at the same file, and each
     * write replaces the previous backup.
     */
    private File localBackupFile() {
        String filename = "base.json";
        return new File(xmppConnectionService.getFileBackend().backupDir(), filename);
    }

    /**
     * Serializes numbers, contacts, chats, messages and calls into one JSON file, then archives
     * media through the file backend.
     */
    public void writeLocalBackup() throws JSONException, IOException {
        JSONObject backup = this.baseAndChatsAndCalls();

        try {
            File file = this.localBackupFile();
            FileOutputStream stream = new FileOutputStream(file);

            OutputStreamWriter writer = new OutputStreamWriter(stream);
            writer.append(backup.toString());
            writer.close();

            stream.flush();
            stream.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            // Rethrowing stops the method here, so the media archive is created only after the
            // JSON has been written.
            throw e;
        }

        xmppConnectionService.getFileBackend().zipMediaStoreToFiles();
    }

    /**
     * Reads base.json and inserts its rows in dependency order. Numbers and contacts go first
     * because chats and calls are checked against them in Cache; chats go before messages because
     * each message is checked against its cached chat. Media is unzipped last.
     */
    public void loadLocalBackup() throws JSONException, IOException {

        File file = this.localBackupFile();
        // The buffer is sized to the whole file so one JSON string can be built from it.
        byte[] jsonData = new byte[(int) file.length()];

        FileInputStream stream = new FileInputStream(file);

        try {
            stream.read(jsonData);
        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
                Log.e("Exception", "FileInputStream close failed: " + e.toString());
            }
        }

        String json = new String(jsonData);

        JSONObject backup = new JSONObject(json);

        JSONArray numbersArray = backup.getJSONArray("n");
        JSONArray contactsArray = backup.getJSONArray("c");
        JSONArray chatsArray = backup.getJSONArray("cc");
        JSONArray messagesArray = backup.getJSONArray("mm");
        JSONArray callsArray = backup.getJSONArray("ca");

        for (int i = 0; i < numbersArray.length(); i++) {
            JSONObject n = numbersArray.getJSONObject(i);
            Number number = new Number(n);
            xmppConnectionService.persistenceService.maybeInsertNumber(number);
        }

        for (int i = 0; i < contactsArray.length(); i++) {
            JSONObject c = contactsArray.getJSONObject(i);
            CocoContact contact = new CocoContact(c);
            xmppConnectionService.persistenceService.maybeInsertContact(contact);
        }

        // The chat inserts below are bracketed by this call and insertNumbersToChatTable, so both
        // must stay around the chat loop.
        xmppConnectionService.persistenceService.deleteNumbersFromChatTable();

        for (int i = 0; i < chatsArray.length(); i++) {
            JSONObject cc = chatsArray.getJSONObject(i);
            Chat chat = new Chat(cc);
            Number number = Cache.getNumber(chat.getLNumOwnId());
            CocoContact contact = Cache.getContact(chat.getLNumThirdId());

            // A chat is kept only when both the own number and the contact it points to are found
            // in Cache by id and their lNum values match the ones stored in the chat; otherwise it
            // is logged and skipped.
            if (number == null || contact == null || chat.getLNumOwn() != number.getLNum() || chat.getLNumThird() != contact.getLNum()) {
                Log.d(TAG, "ignoring chat: " + chat.getId());
                continue;
            }

            xmppConnectionService.persistenceService.maybeInsertChat(chat);
        }

        xmppConnectionService.persistenceService.insertNumbersToChatTable();

        for (int i = 0; i < messagesArray.length(); i++) {
            JSONObject mm = messagesArray.getJSONObject(i);
            Message message = new Message(mm);
            Chat chat = Cache.getChat(message.getChatId());

            // A message is kept only when its chat is in Cache and both carry the same own number.
            if (chat == null || message.getLNumOwn() != chat.getLNumOwn()) {
                Log.d(TAG, "ignoring message: " + message.getUuid());
                continue;
            }

            Log.d(TAG, "maybe inserting message: " + message.getUuid());

            xmppConnectionService.persistenceService.maybeInsertMessage(message);
        }

        for (int i = 0; i < callsArray.length(); i++) {
            JSONObject ch = callsArray.getJSONObject(i);
            CocoCall call = new CocoCall(ch);
            Number number = Cache.getNumber(call.getLNumOwnId());
            CocoContact contact = Cache.getContact(call.getLNumThirdId());

            // Calls are validated the same way as chats: both referenced entries must exist and
            // their lNum values must match.
            if (number == null || contact == null || call.getLNumOwn() != number.getLNum() || call.getLNumThird() != contact.getLNum()) {
                Log.d(TAG, "ignoring call: " + call.getUuid());
                continue;
            }

            xmppConnectionService.persistenceService.maybeInsertCall(call);
        }

        xmppConnectionService.getFileBackend().unzipToMediaStore();
    }

    /**
     * Fetches the URL with a GET. On a 2xx status the whole body is read into memory and passed to
     * success; other statuses close the response and report error(null). If no client can be built
     * it returns without a callback.
     */
    public void download(URL url, final Callback<byte[]> completion) {
        OkHttpClient httpClient = this.getHttpClient();
        if (httpClient == null) {
            return;
        }

        Request request = new Request.Builder().
                url(url).
                build();

        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    completion.success(response.body().bytes());
                } else {
                    response.close();
                    completion.error(null);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                completion.error(null);
            }
        });
    }

    /**
     * The base comes from the "https_base" preference, with a built-in default, followed by the
     * path and the token; a malformed result yields null.
     */
    public URL backupDownloadURL(String token) {
        String urlString = xmppConnectionService.getPreferences().getString("https_base", "https://203.0.113.10:8443") + "/backup/download/password/" + token;

        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public URL backupUploadURL(String token) {
        String urlString = xmppConnectionService.getPreferences().getString("https_base", "https://203.0.113.10:8443") + "/backup/upload/password/" + token;

        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Reads the envelope written by form: checks "v", Base64-decodes "p" and "iv", decrypts, and
     * keeps only the first "s" bytes as UTF-8. For example, with s = 300 and 304 decrypted bytes,
     * only the first 300 are parsed. JSON errors, encoding errors and a NullPointerException, such
     * as one from a null decryption result, all return null.
     */
    public JSONObject decryptAndParseBackup(byte[] decryptionKey, byte[] payload) {

        try {
            String json = new String(payload, "utf-8");

            JSONObject upper = new JSONObject(json);

            // check the version of the backup format
            int version = upper.getInt("v");
            if (version != this.version) {
                return null;
            }

            String encText = upper.getString("p");
            byte[] encrypted = Base64.decode(encText, Base64.NO_WRAP);

            int size = upper.getInt("s");

            String ivString = upper.getString("iv");
            byte[] iv = Base64.decode(ivString, Base64.NO_WRAP);

            byte[] backupBytes = CryptoHelper.aesDecrypt(encrypted, decryptionKey, iv);

            String subjson = new String(backupBytes, 0 , size, Charset.forName("utf-8"));
            return new JSONObject(subjson);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Encrypts the formBase JSON with a fresh 16-byte random IV for each backup and returns the
     * envelope: "t" time in ms, "v" version, "iv", "s" plaintext byte length and "p" ciphertext,
     * with binary fields Base64-encoded without line breaks. It returns null when encryption
     * yields null.
     */
    public JSONObject form(byte[] backupKey) throws JSONException, UnsupportedEncodingException {
        JSONObject toEncrypt = this.formBase();

        try {
            String serialized = toEncrypt.toString();
            byte[] toEncryptBytes = serialized.getBytes("utf-8");
            byte[] iv = CryptoHelper.getBytes(16);
            byte[] encryptedBytes = CryptoHelper.aesEncrypt(toEncryptBytes, backupKey, iv);

            if (encryptedBytes == null) {
                return null;
            }

            long timestamp = System.currentTimeMillis();

            JSONObject toSend = new JSONObject();
            toSend.put("t", timestamp);
            toSend.put("v", this.version);
            toSend.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
            // The plaintext length lets decryptAndParseBackup cut the decrypted bytes back to
            // exactly what was encrypted.
            toSend.put("s", toEncryptBytes.length);
            toSend.put("p", Base64.encodeToString(encryptedBytes, Base64.NO_WRAP));

            return toSend;
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        } catch (UnsupportedEncodingException e) {
            throw e;
        }
    }

    /**
     * Builds the inner backup object from the cached numbers and contacts plus the last ids used.
     * An inconsistent counter is reported as a JSONException, so callers deal with a single
     * exception type.
     */
    public JSONObject formBase() throws JSONException {

        Long lastNumberId = this.getLastNumberIdUsed();
        Long lastContactId = this.getLastContactIdUsed();

        if (lastNumberId == null || lastContactId == null) {
            throw new JSONException("Could not fetch autoincrements from database");
        }

        try {
            ArrayList<Number> numbers = Collections.list(Cache.getAllNumbers());
            // Sorting by id gives a stable, ascending order in the output, independent of the
            // enumeration order of the cache.
            Collections.sort(numbers, (Number n1, Number n2) -> n1.getId().compareTo(n2.getId()));
            JSONArray num = new JSONArray();
            for (Number number : numbers) {
                JSONObject object = number.toJSON();
                num.put(object);
            }

            ArrayList<CocoContact> contacts = Collections.list(Cache.getAllContacts());
            Collections.sort(contacts, (CocoContact c1, CocoContact c2) -> c1.getId().compareTo(c2.getId()));
            JSONArray con = new JSONArray();
            for (CocoContact contact : contacts) {
                JSONObject object = contact.toJSON();
                con.put(object);
            }

            JSONObject base = new JSONObject();
            base.put("v", this.version);
            base.put("n", num);
            base.put("ni", lastNumberId);
            base.put("c", con);
            base.put("ci", lastContactId);

            return base;
        } catch (JSONException e) {
            throw e;
        }
    }

    /**
     * Adds every chat, message and call from the persistence lazy lists to the base object under
     * "cc", "mm" and "ca"; the whole backup is held in memory as one JSON object.
     */
    public JSONObject baseAndChatsAndCalls() throws JSONException {

        JSONObject base = this.formBase();

        PersistenceService.LazyList<Chat> chatIterator = xmppConnectionService.persistenceService.chats();
        PersistenceService.LazyList<Message> messageIterator = xmppConnectionService.persistenceService.messages();
        PersistenceService.LazyList<CocoCall> callIterator = xmppConnectionService.persistenceService.calls();

        JSONArray cc = new JSONArray();
        while (chatIterator.hasNext()) {
            Chat chat = chatIterator.next();
            cc.put(chat.toJSON());
        }

        JSONArray mm = new JSONArray();
        while (messageIterator.hasNext()) {
            Message message = messageIterator.next();
            mm.put(message.toJSON());
        }

        JSONArray ca = new JSONArray();
        while (callIterator.hasNext()) {
            CocoCall call = callIterator.next();
            ca.put(call.toJSON());
        }

        base.put("cc", cc);
        base.put("mm", mm);
        base.put("ca", ca);

        return base;
    }

    /**
     * The counter must be at least the number of cached numbers. For example, 5 numbers with a
     * counter of 3 returns null and aborts the backup, while 0 numbers with no counter returns 0.
     */
    private Long getLastNumberIdUsed() {
        int numberCount = Cache.numberCount();
        Long val = this.xmppConnectionService.persistenceService.lastNumberIdUsed();

        if (numberCount > 0 && (val == null || val < (long) numberCount)) {
            Log.d(TAG, "ERROR: inconsistent autoincrement values for the number table. Number of own numbers: " + numberCount + "; Autoincrement value " + val);
            return null;
        }

        // a table that never had a row has no autoincrement value yet
        return val == null ? 0L : val;
    }

    private Long getLastContactIdUsed() {
        int contactCount = Cache.contactCount();
        Long val = this.xmppConnectionService.persistenceService.lastContactIdUsed();

        if (contactCount > 0 && (val == null || val < (long) contactCount)) {
            Log.d(TAG, "ERROR: inconsistent autoincrement values for the contacts table. Number of contacts: " + contactCount+ "; Autoincrement value " + val);
            return null;
        }

        // a table that never had a row has no autoincrement value yet
        return val == null ? 0L : val;
    }

    /**
     * Builds a Number from each element of "n"; a version mismatch returns null instead of a list.
     */
    private ArrayList<Number> parseNumbers(JSONObject backup) throws JSONException {

        try {
            int v = backup.getInt("v");
            if (v != this.version) {
                return null;
            }

            ArrayList<Number> ret = new ArrayList<>();

            JSONArray numbers = backup.getJSONArray("n");

            for (int i = 0; i < numbers.length(); i++) {
                JSONObject n = numbers.getJSONObject(i);
                ret.add(new Number(n));
            }

            return ret;
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Same as parseNumbers but for the "c" array and CocoContact.
     */
    private ArrayList<CocoContact> parseContacts(JSONObject backup) throws JSONException {

        try {
            int v = backup.getInt("v");
            if (v != this.version) {
                return null;
            }

            ArrayList<CocoContact> ret = new ArrayList<>();

            JSONArray contacts = backup.getJSONArray("c");

            for (int i = 0; i < contacts.length(); i++) {
                JSONObject c = contacts.getJSONObject(i);
                ret.add(new CocoContact(c));
            }

            return ret;
        } catch (JSONException e) {
            throw e;
        }
    }

    /**
     * Derives a stable path token from the username, so push and load address the same server
     * entry. Lowercasing with Locale.ENGLISH keeps the result the same on any device locale. The
     * SHA-256 digest is 32 bytes, giving 44 Base64 characters with one '='; after the replacements
     * the token is 43 characters.
     */
    public String token() {
        String username = Account.getUsername();
        try {
            if (username == null || "".equals(username)) {
                return null;
            }

            username = username.toLowerCase(Locale.ENGLISH);

            byte[] usernameBytes = username.getBytes("utf-8");

            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            byte[] usernameDigest = digest.digest(usernameBytes);

            // URL-safe base64 without padding
            return Base64.encodeToString(usernameDigest, Base64.NO_WRAP).replace("+", "-").replace("/", "_").replace("=", "");
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    public void fetchKey(final Callback<byte[]> completion) {
        this.xmppConnectionService.getRegistrationService().fetchBackupEncryptionKey(completion);
    }

    /**
     * Uses the same preferences file and key as getLastBackupTime; commit writes synchronously
     * before returning.
     */
    public void saveLastBackupTime(long time) {
        SharedPreferences settings = xmppConnectionService.getSharedPreferences("com.evbevik", Context.MODE_PRIVATE);
        settings.edit().putLong("last_backup_time", time).commit();
    }

    private long getLastBackupTime() {
        SharedPreferences settings = xmppConnectionService.getSharedPreferences("com.evbevik", Context.MODE_PRIVATE);
        return settings.getLong("last_backup_time", 0L);
    }

    /**
     * Builds a new client on each call, using the service's memorizing trust manager both for the
     * TLS socket factory and to wrap the default hostname verifier. It returns null if the TLS
     * context cannot be set up, and callers then return silently.
     */
    private OkHttpClient getHttpClient() {
        SSLContext sc;
        try {
            sc = SSLContext.getInstance("TLS");
            sc.init(null, new X509TrustManager[]{xmppConnectionService.getMemorizingTrustManager()}, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            return null;
        }

        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.hostnameVerifier(xmppConnectionService.getMemorizingTrustManager().wrapHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()));
        builder.sslSocketFactory(sc.getSocketFactory(), xmppConnectionService.getMemorizingTrustManager());
        return builder.build();
    }
}
