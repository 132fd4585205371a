/*
 * Builds two data exports of the signed-in account, a pretty-printed JSON file and a
 * self-contained HTML report, and hands each out as a content URI through a callback. Each public
 * request first checks Account.status and then reuses a cached file when it is young enough.
 * Otherwise it loads numbers and contacts from PersistenceService, downloads every avatar through
 * MediaService and then the blocked list through RegistrationService, and only after both succeed
 * renders and writes the file. Both exports share one cache folder, and rewriting a file restarts
 * its reuse window.
 */
package com.evbevik.services

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.util.Base64
import android.util.Xml
import androidx.annotation.VisibleForTesting
import androidx.core.content.FileProvider
import com.evbevik.R
import com.evbevik.entities.Account
import com.evbevik.entities.CocoContact
import com.evbevik.entities.Number
import com.evbevik.ui.Callback
import com.evbevik.utils.CoconutUtils
import com.evbevik.utils.TimeUtils
import com.evbevik.utils.attribute
import com.evbevik.utils.document
import com.evbevik.utils.element
import java.io.File
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlSerializer

/**
 * The four constructor services are held for the service's lifetime; context supplies the cache
 * directory, string resources and the FileProvider lookup.
 */
class ComplianceService (
    val context: Context,
    val persistenceService: PersistenceService,
    val mediaService: MediaService,
    val registrationService: RegistrationService
) {

    /**
     * Exports are written to a "shared" folder in the app cache and handed out only as content
     * URIs from the "com.evbevik.fileprovider" authority. That authority must be able to serve
     * this folder.
     */
    private val baseDir: File = File(context.cacheDir, "shared")

    /**
     * The windows are in milliseconds and are compared against the age of the cached file's
     * lastModified timestamp.
     */
    companion object {
        const val PORTABILITY_FILENAME: String = "portability.json"
        // 10*60*1000 = 600,000 ms, so a portability file younger than ten minutes is returned
        // instead of being rebuilt.
        const val PORTABILITY_WINDOW: Int = 10*60*1000
        const val ACCOUNT_INFO_FILENAME: String = "account-infos.html"
        // 4*60*60*1000 = 14,400,000 ms, so the HTML report is reused for up to four hours, still
        // showing the report date from when it was written.
        const val ACCOUNT_INFO_WINDOW: Int = 4*60*60*1000
    }

    /**
     * Outcome tag passed with every callback; DidGenerateFile is the only case that comes with a
     * non-null URI.
     */
    sealed class Result {
        class DidGenerateFile: Result()
        class ErrorConnection: Result()
        class ErrorUnknown: Result()
    }

    init {
        // Creates the folder once per instance so later writes have somewhere to go; the Boolean
        // result is ignored, so an existing folder is not an error.
        baseDir.mkdir()
    }

    /**
     * Adapter for Callback users: the split relies only on the URI, so DidGenerateFile goes to
     * success and both error results go to error with a null second value.
     */
    fun getPortability (callback: Callback<Pair<Result, Uri?>>) {
        getPortability { result: Result, uri: Uri? ->
            if (uri != null)
                callback.success(Pair(result, uri))
            else
                callback.error(Pair(result, null))
        }
    }

    fun getPortability (callback: (Result, Uri?) -> Unit) {
        // Only Account.status equal to 1 lets an export proceed; any other value ends the call at
        // once with ErrorConnection and no file work.
        if (Account.status != 1) {
            callback (Result.ErrorConnection(), null); return
        }
        val portabilityFile: File = path(PORTABILITY_FILENAME)
        // All three checks must hold: a directory or a missing file falls through to regeneration,
        // as does a file whose age reaches the window.
        if (portabilityFile.exists() && portabilityFile.isFile &&
            System.currentTimeMillis() - portabilityFile.lastModified() < PORTABILITY_WINDOW) {
            callback (Result.DidGenerateFile(), contentUri(portabilityFile))
            return
        }
        // Numbers are read before the network work because fetchAvatars needs their lNum values to
        // know which avatars to download.
        val numbers = persistenceService.getNumbers(true)
        fetchAvatarsAndBlockedContacts(numbers
        ) { success: Boolean, avatars: ArrayList<Pair<Long, String>>?, blockedContacts: ArrayList<Long>? ->
            if (success) {
                val contacts = persistenceService.getContacts(false)
                val portabilityJSON = portabilityJSON(contacts, numbers, avatars!!, blockedContacts!!).toString(2)
                val portabilityFile: File = path(PORTABILITY_FILENAME)
                // writeText replaces any older file, and the new lastModified time starts a fresh
                // ten-minute window.
                portabilityFile.writeText(portabilityJSON, Charset.forName("UTF-8"))
                val uri = contentUri(portabilityFile)
                callback (Result.DidGenerateFile(), uri)
            } else
                callback (Result.ErrorUnknown(), null)
        }
    }

    /**
     * Same success/error split by URI as the portability adapter, applied to the HTML report.
     */
    fun getAccountInfo (callback: Callback<Pair<Result, Uri?>>) {
        getAccountInfo { result: Result, uri: Uri? ->
            if (uri != null)
                callback.success(Pair(result, uri))
            else
                callback.error(Pair(result, null))
        }
    }

    /**
     * Same flow as the portability export, except that contacts are read before the downloads
     * start and the rendered output is HTML text.
     */
    fun getAccountInfo (callback: (Result, Uri?) -> Unit) {
        if (Account.status != 1) {
            callback (Result.ErrorConnection(), null); return
        }
        val accountInfoFile: File = path(ACCOUNT_INFO_FILENAME)
        if (accountInfoFile.exists() && accountInfoFile.isFile &&
            System.currentTimeMillis() - accountInfoFile.lastModified() < ACCOUNT_INFO_WINDOW) {
            callback (Result.DidGenerateFile(), contentUri(accountInfoFile))
            return
        }
        val contacts = persistenceService.getContacts(false)
        val numbers = persistenceService.getNumbers(true)
        fetchAvatarsAndBlockedContacts(numbers
        ) { success: Boolean, avatars: ArrayList<Pair<Long, String>>?, blockedContacts: ArrayList<Long>? ->
            if (success) {
                // Passes the live Resources so the report's labels and lang attribute follow the
                // device's current locale.
                val userInfo = getAccountInfo(context.resources, contacts, numbers, avatars!!, blockedContacts!!)
                val accountInfoFile: File = path(ACCOUNT_INFO_FILENAME)
                accountInfoFile.writeText(userInfo, Charset.forName("UTF-8"))
                val uri = contentUri(accountInfoFile)
                callback (Result.DidGenerateFile(), uri)
            } else
                callback (Result.ErrorUnknown(), null)
        }
    }

    /**
     * Every export path resolves inside baseDir, the folder the FileProvider authority has to
     * serve.
     */
    private fun path(filename: String): File = File(baseDir, filename)

    /**
     * FileProvider.getUriForFile throws IllegalArgumentException when the file lies outside the
     * paths configured for the authority, so the file must stay under baseDir.
     */
    private fun contentUri (file: File): Uri {
        return FileProvider.getUriForFile(
            context,
            "com.evbevik.fileprovider",
            file)
    }

    /**
     * Runs the two fetches one after the other: the blocked list is requested only after every
     * avatar request has finished successfully. Any failure reports (false, null, null), so
     * callers see either both lists or neither.
     */
    private fun fetchAvatarsAndBlockedContacts(numbers: ArrayList<Number>,
                                               callback: (Boolean, ArrayList<Pair<Long, String>>?, ArrayList<Long>?) -> Unit) {
        fetchAvatars(numbers) { success: Boolean, avatars: ArrayList<Pair<Long, String>>? ->
            if (success) {
                fetchBlockedContacts { success: Boolean, blockedContacts: ArrayList<Long>? ->
                    if (success)
                        callback(true, avatars, blockedContacts)
                    else
                        callback(false, null, null)
                }
            } else
                callback(false, null, null)
        }
    }

    /**
     * Fires one download per number at once and counts replies in counter; the callback runs
     * exactly once, when the last reply arrives. For three numbers with replies success, error,
     * success, error becomes true and the third reply calls back (false, null).
     */
    private fun fetchAvatars(numbers: ArrayList<Number>,
                             callback: (Boolean, ArrayList<Pair<Long, String>>?) -> Unit) {
        var error = false
        var counter = 0
        val images = ArrayList<Pair<Long, String>>()
        if (numbers.isEmpty()) {
            // With no numbers no reply would ever arrive to reach the count, so the empty list is
            // reported here directly.
            callback(true, images); return
        }
        for (number in numbers) {
            mediaService.downloadRawAvatar(number.lNum, object: Callback<ByteArray> {
                override fun success(b: ByteArray?) {
                    counter++
                    b?.let {
                        // Pairs each image with its lNum so the renderers can match avatars back
                        // to numbers; Base64.DEFAULT output includes line breaks.
                        images.add(Pair(number.lNum, Base64.encodeToString(b, Base64.DEFAULT)))
                    }
                    // The last reply decides the result: success only if no earlier reply set
                    // error, otherwise the partial images are discarded.
                    if (counter == numbers.size && !error)
                        callback(true, images)
                    else if (counter == numbers.size)
                        callback(false, null)
                }
                override fun error(b: ByteArray?) {
                    counter++
                    error = true
                    if (counter == numbers.size)
                        callback(false, null)
                }
            })
        }
    }

    @VisibleForTesting
    internal fun fetchBlockedContacts(callback: (Boolean, ArrayList<Long>?) -> Unit) {
        registrationService.fetchBlockedContacts(object: Callback<Map<String,Long>> {
            override fun success(t: Map<String,Long>?) {
                // A null map and an empty map both count as success with an empty list, so only
                // the error path makes the export fail.
                t?.let {
                    if (t.isNotEmpty())
                        callback(true, ArrayList(t.values))
                    else
                        callback(true, ArrayList(listOf()))
                } ?: run {
                    callback(true, ArrayList(listOf()))
                }
            }
            override fun error(t: Map<String,Long>?) {
                callback(false, null)
            }
        })
    }

    /**
     * Turns the fetched data into the export's JSON tree; every lNum is shown through lnum_to_snum
     * and hyphenStyle.
     */
    private fun portabilityJSON(contacts: ArrayList<CocoContact>,
                                numbers: ArrayList<Number>,
                                avatars: ArrayList<Pair<Long, String>>,
                                blockedContacts: ArrayList<Long>) : JSONObject {
        val portabilityJSON = JSONObject()
        val jsNumbers = numbers.map { number: Number ->
            JSONObject().apply {
                put("evbevik", Number.hyphenStyle(CoconutUtils.lnum_to_snum(number.lNum)))
                // label is written only when category is non-empty, so numbers without a category
                // have no label key.
                if (number.category != "")
                    put("label", number.category)
                put("share-presence", number.isBroadcastPresence)
                // Uses the first avatar whose lNum matches; a number without a downloaded avatar
                // gets no profile-pic key.
                avatars.firstOrNull { it.first == number.lNum }?.let { avatar: Pair<Long, String> ->
                    put("profile-pic", avatar.second)
                }
            }
        }
        val jsContacts = contacts.map { contact ->
            JSONObject().apply {
                put("evbevik", Number.hyphenStyle(CoconutUtils.lnum_to_snum(contact.lNum)))
            }
        }
        val jsBlockedNumbers = blockedContacts.map { lNum ->
            JSONObject().apply {
                put("evbevik", Number.hyphenStyle(CoconutUtils.lnum_to_snum(lNum)))
            }
        }
        // Top-level keys are "email", "numbers", "contacts" and "blocked-numbers". The numbers,
        // contacts and blocked-numbers entries each hold objects with a hyphenated "evbevik"
        // value.
        portabilityJSON.apply {
            put("email", Account.email)
            put("numbers", JSONArray(jsNumbers))
            put("contacts", JSONArray(jsContacts))
            put("blocked-numbers", JSONArray(jsBlockedNumbers))
        }
        return portabilityJSON
    }

    /**
     * Renders the report with the serializer DSL from the utils package: one html document whose
     * body is a single table of header, explanation, user info, settings and profile-picture rows.
     */
    private fun getAccountInfo(resources: Resources,
                               contacts: ArrayList<CocoContact>,
                               numbers: ArrayList<Number>,
                               avatars: ArrayList<Pair<Long, String>>,
                               blockedContacts: ArrayList<Long>) : String {
        val serializer: XmlSerializer = Xml.newSerializer()
        return serializer.document {
            element("html") {
                attribute("dir", "ltr")
                attribute("lang", resources.getString(R.string.lang_code))
                element("head") {
                    element("title", resources.getString(R.string.gdpr_report))
                    element("meta") { attribute("charset", "utf-8") }
                    element("meta") {
                        attribute("name", "viewport")
                        attribute("content", "initial-scale=1.0, maximum-scale=1.0, user-scalable=no")
                    }
                    element("style", style())
                }
                element("body") {
                    element("table") {
                        element("header") {
                            element("span") { attribute("class", "coconut-logo") }
                        }
                        element("tbody") {
                            // Report explanation
                            title(this, resources.getString(R.string.account_infos))
                            element("tr") {
                                element("td") {
                                    attribute("colspan","2")
                                    val privacyPolicyLinks = arrayListOf( Pair("https://www.sample-vendor.example/privacy-policy", resources.getString(R.string.privacy_policy)))
                                    element("div", resources.getString(R.string.account_info_explanation), privacyPolicyLinks, "###")
                                }
                            }
                            // User infos
                            title(this, resources.getString(R.string.user_infos), "subtitle")
                            // The date is taken at render time, so a reused cached report keeps
                            // the date of its first generation.
                            entry(this, resources.getString(R.string.report_date), TimeUtils.getDate(System.currentTimeMillis(), "yyyy/MM/dd - HH:mm:ss"))
                            // Written as online unconditionally; the public path only renders
                            // after the Account.status check has passed.
                            entry(this, resources.getString(R.string.connection_status), resources.getString(R.string.online))
                            entry(this, resources.getString(R.string.device_type), "Android")
                            entry(this, resources.getString(R.string.contacts), contactsString(contacts))
                            entry(this, resources.getString(R.string.own_numbers), numbersString(numbers))
                            entry(this, resources.getString(R.string.blocked_numbers), blockedString(blockedContacts))
                            // Settings
                            title(this, resources.getString(R.string.settings), "subtitle")
                            // The two settings rows partition the numbers by isBroadcastPresence,
                            // so each number appears in exactly one of them, or both show "-" when
                            // there are none.
                            entry(this, resources.getString(R.string.share_connection_status), numbersString(ArrayList(numbers.filter { number -> number.isBroadcastPresence })))
                            entry(this, resources.getString(R.string.dont_share_connection_status), numbersString(ArrayList(numbers.filter { number -> !number.isBroadcastPresence })))
                            // Profile Pictures
                            title(this, resources.getString(R.string.profile_pictures), "subtitle")
                            // One image row per downloaded avatar, in download-completion order,
                            // labeled with that avatar's hyphenated number.
                            for (avatar in avatars) {
                                val number: String = Number.hyphenStyle(CoconutUtils.lnum_to_snum(avatar.first))
                                imageEntry(this, number, avatar.second)
                            }
                        }
                    }
                }
            }
        }
    }

    @VisibleForTesting
    internal fun title(s: XmlSerializer, name: String, type: String = "title") {
        s.element("tr") {
            element("td", name) {
                attribute("colspan", "2")
                attribute("class", type)
            }
        }
    }

    @VisibleForTesting
    internal fun entry(s: XmlSerializer, name: String, value: String) {
        s.element("tr") {
            element("td", name) { attribute("class", "key") }
            element("td") {
                element("span", value) { attribute("dir", "ltr") }
            }
        }
    }

    @VisibleForTesting
    internal fun imageEntry(s: XmlSerializer, name: String, imageData: String) {
        s.element("tr") {
            element("td", name) { attribute("class", "key") }
            element("td") {
                element("img") {
                    attribute("class", "profile-pic")
                    attribute("src", "data:image/jpeg;base64," + imageData)
                }
            }
        }
    }

    @VisibleForTesting
    internal fun style(): String {
        return """
            body {
              margin: 0px;
              padding: 0px;
              font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, Oxygen, Ubuntu, Cantarell, "Open Sans", "Helvetica Neue", sans-serif;
              color: #333;
              font-size: 12px;
              text-align: center;
              background-color: #f8f9fa;
            }
            header {
              height: 91px;
              margin: 0 0 32px;
              background-color: rgba(149, 179, 215, .60);
              color: #fff;
            }
            table {
              max-width: 860px;
              width: 92%;
              border-collapse: collapse;
              line-height: 20px;
              margin: 0 auto 48px;
              table-layout: fixed;
            }
            td {
              padding: 8px;
              vertical-align: top;
              border: 1px solid #EEE;
              font-size: 14px;
              background-color: #fff;
              word-wrap: break-word;
              overflow-wrap: break-word;
            }
            .title {
              padding: 16px 0;
              font-size: 20px;
              font-weight: bold;
              background-color: #f0f8ff;
              text-align: center;
            }
            .subtitle {
              padding: 12px 0;
              font-weight: bold;
              background-color: #f0f8ff;
              text-align: center;
              font-size: 16px;
            }
            .key {
              width: 240px;
              font-weight: bold;
            }
            img.profile-pic {
              max-width: 355px;
            }
            .coconut-logo {
              display: inline-block;
              vertical-align: middle;
              width: 139px;
              height: 40px;
              margin: 26px 0 25px;
              background-image: url("data:image/jpeg;base64,${logoData()}");
            }
        """.trimIndent()
    }

    @VisibleForTesting
    internal fun contactsString(contacts: ArrayList<CocoContact>): String {
        return commaSeparatedList(
            numbers = ArrayList(contacts.map { contact ->
                Number.hyphenStyle(CoconutUtils.lnum_to_snum(contact.lNum)) }
            )
        )
    }

    @VisibleForTesting
    internal fun numbersString(numbers: ArrayList<Number>): String {
        return commaSeparatedList(
            numbers = ArrayList(numbers.map { number ->
                Number.hyphenStyle(CoconutUtils.lnum_to_snum(number.lNum)) }
            )
        )
    }

    @VisibleForTesting
    internal fun blockedString(numbers: ArrayList<Long>): String {
        return commaSeparatedList(
            numbers = ArrayList(numbers.map { lnum -> Number.hyphenStyle(CoconutUtils.lnum_to_snum(lnum)) })
        )
    }

    /**
     * Joins entries with ", " and returns "-" when nothing was joined, so report cells are never
     * blank; ["1-2", "3-4"] gives "1-2, 3-4" and an empty list gives "-".
     */
    private fun commaSeparatedList(numbers: ArrayList<String>): String {
        var commaSeparatedList = ""
        for (number in numbers) {
            if (commaSeparatedList != "")
                commaSeparatedList += ", "
            commaSeparatedList += number
        }
        if (commaSeparatedList == "")
            return "-"
        return commaSeparatedList
    }

    private fun logoData(): String {
        return ""
    }
}
