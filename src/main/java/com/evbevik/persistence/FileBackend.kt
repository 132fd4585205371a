/*
 * Keeps the app's private media store: a "mediastore" directory with one image folder per chat and
 * an avatars folder, plus two in-memory LRU caches, one for scaled bitmaps and one for raw JPEG
 * bytes. Construction creates the directories, runs the numbered layout migrations, and then sizes
 * both caches from the device memory class. Incoming images and avatars are decoded, scaled,
 * rotated when needed, written as JPEG files and pushed into the caches. Reads check the caches
 * first and decode the files on a miss. The store can also be zipped to a backup archive in public
 * Pictures, restored from that archive, and single images can be copied into the gallery.
 */
package com.evbevik.persistence

import android.app.ActivityManager
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.util.LruCache
import android.util.TypedValue
import com.evbevik.R
import com.evbevik.entities.Chat
import com.evbevik.entities.Message
import com.evbevik.persistence.FileBackendUtils.Companion.calcSampleSize
import com.evbevik.persistence.FileBackendUtils.Companion.fileToByteArray
import com.evbevik.persistence.FileBackendUtils.Companion.getRotation
import com.evbevik.persistence.FileBackendUtils.Companion.read
import com.evbevik.persistence.FileBackendUtils.Companion.resize
import com.evbevik.persistence.FileBackendUtils.Companion.rotate
import com.evbevik.utils.SingletonHolder
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.math.pow

/**
 * The constructor is private, so instances come from the companion's SingletonHolder. Every path
 * used here is derived from rootPath.
 */
class FileBackend private constructor(val context: Context) {

    val TAG = "FileBackend"
    /**
     * getDir creates the private directory if it is missing. The init block also calls mkdirs on
     * it.
     */
    private val rootPath: File = context.getDir("mediastore", Context.MODE_PRIVATE)
    private val avatarDirectory: File
    private val chatDirectory: File
    /**
     * Screen density used to turn dp values into pixels in getAvatar and
     * copyImageThumbnailToCache.
     */
    private var metrics: DisplayMetrics
    /**
     * Holds decoded bitmaps keyed by message uuid, or by sized avatar keys such as
     * "avatar_own_<id>_<size>". It is assigned at the end of init, so every access goes through ?.
     */
    private var thumbnailCache: LruCache<String, Bitmap>? = null
    /**
     * Holds whole JPEG file bytes keyed by message uuid, or by unsized avatar keys such as
     * "avatar_third_<id>".
     */
    private var imageCache: LruCache<String, ByteArray>? = null
    /**
     * The layout version this code produces. migrate compares it with the value stored in the
     * "version" file.
     */
    private val version = 3
    private val imageDateFormat = SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US)

    init {
        rootPath.mkdirs()
        avatarDirectory = File(rootPath, "avatars")
        chatDirectory = File(rootPath, "chats")
        avatarDirectory.mkdirs()
        chatDirectory.mkdirs()
        metrics = context.resources.displayMetrics
        // A failing migration is logged and swallowed so construction still finishes. The version
        // file is only advanced after a step completes, so an unfinished step runs again on the
        // next start.
        try {
            migrate(fetchVersion(), version)
        } catch (e: Exception) {
            Log.d(TAG, "Error while migrating: " + e.message)
        }
        val memoryClass =
            (this.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).memoryClass
        // memoryClass is in MB, so this is one eighth of the app heap expressed in KB, the unit
        // the caches' sizeOf returns. For example, memoryClass 256 gives 1024*256/8 = 32768 KB.
        // Each of the two caches gets this budget.
        val CACHE_SIZE = 1024 * memoryClass / 8
        this.thumbnailCache = ThumbnailCache(CACHE_SIZE, CACHE_SIZE)
        this.imageCache = ImageCache(CACHE_SIZE, CACHE_SIZE)
    }

    /**
     * Reads the first four bytes as a big-endian int, which is ByteBuffer's default order. A
     * missing file means the layout from before versioning, reported as 1. A file shorter than
     * four bytes makes getInt throw, and the init block catches that.
     */
    @Throws(IOException::class)
    fun fetchVersion(): Int {
        val file = File(rootPath, "version")
        return if (file.exists() && file.isFile) {
            val wrapped = ByteBuffer.wrap(file.readBytes())
            wrapped.int
        } else {
            1
        }
    }

    /**
     * Overwrites the file with exactly four big-endian bytes, the format fetchVersion reads.
     */
    @Throws(IOException::class)
    fun writeVersion(version: Int) {
        val file = File(rootPath, "version")
        val bytes = ByteBuffer.allocate(4).putInt(version).array()
        file.writeBytes(bytes)
    }

    /**
     * The steps are cumulative. From version 1 both steps run, writing 2 and then 3. From version
     * 2 only the chat-id step runs. Writing after each step lets an interrupted run resume at the
     * unfinished step.
     */
    @Throws(IOException::class)
    private fun migrate(oldVersion: Int, newVersion: Int) {
        if (oldVersion >= newVersion) {
            return
        }
        if (oldVersion < 2) {
            migrateToNewDirectory()
            writeVersion(2)
        }
        if (oldVersion < 3) {
            migrateChatsToNewChatIds()
            writeVersion(3)
        }
    }

    /**
     * Scans filesDir. The "avatar" folder is merged into avatarDirectory, and folders named
     * digits_digits move under chatDirectory with their names kept. For example, "12_345" splits
     * into ["12","345"], is all digits, and moves. "12_ab" fails the digit check. "12_" becomes
     * ["12"] after dropLastWhile, so it has one part and is skipped.
     */
    private fun migrateToNewDirectory() {
        val privateDir = this.context.filesDir
        val files = privateDir.listFiles()
        for (file in files) {
            if (file.name == "avatar") {
                this.migrateAvatars(file)
                continue
            }
            val parts = file.name.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (parts.size == 2) {
                if (!TextUtils.isDigitsOnly(parts[0] + parts[1])) {
                    continue
                }
                this.migrateChatMedia(file)
            }
        }
    }

    /**
     * Moves each file into chats/<same name>. File.delete fails on a non-empty directory, so the
     * old folder stays if any rename failed.
     */
    private fun migrateChatMedia(file: File) {
        val filename = file.name
        val newDirectory = File(chatDirectory, filename)
        newDirectory.mkdirs()
        for (f in file.listFiles()) {
            val messageFilename = f.name
            f.renameTo(File(newDirectory, messageFilename))
        }
        file.delete()
    }

    /**
     * Moves every file of the old avatar folder into avatarDirectory, then removes that folder the
     * same way.
     */
    private fun migrateAvatars(file: File) {
        for (f in file.listFiles()) {
            f.renameTo(File(avatarDirectory, f.name))
        }
        file.delete()
    }

    // Moves directories named "<a>_<b>" to the directory of the matching chat's id
    private fun migrateChatsToNewChatIds() {
        for (chatOrAccountDirectory in chatDirectory.listFiles()) {
            val directoryName = chatOrAccountDirectory.name
            val parts = directoryName.split("_".toRegex())
            if (parts.size != 2) {
                continue
            }
            if (!TextUtils.isDigitsOnly(parts[0] + parts[1])) {
                continue
            }
            // Directories for which the lookup returns null stay under their "<a>_<b>" name.
            // Otherwise their files move to chats/<chat.id>, which may already hold files.
            val chat = Cache.getChat(parts[0].toInt(), parts[1].toInt())
            if (chat != null) {
                val newDirectory = File(chatDirectory, chat.id.toString())
                newDirectory.mkdirs()
                for (f in chatOrAccountDirectory.listFiles()) {
                    val messageFilename = f.name
                    f.renameTo(File(newDirectory, messageFilename))
                }
                chatOrAccountDirectory.delete()
            }
        }
    }

    /**
     * A public Pictures/backup directory, created on each call if it is absent.
     */
    fun backupDir(): File {
        return getAlbumStorageDir("backup")
    }

    private fun backupFile(): File {
        return File(backupDir(), "backup.zip")
    }

    /**
     * Archives the whole rootPath tree, including the version file, into backup.zip, replacing any
     * earlier archive.
     */
    @Throws(IOException::class)
    fun zipMediaStoreToFiles() {
        zipAll(rootPath, backupFile())
    }

    @Throws(IOException::class)
    private fun zipAll(sourceFile: File, zipFile: File) {
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { out ->
            zipFiles(out, sourceFile, "")
        }
    }

    /**
     * Recurses depth-first. Directory entries end with the separator, and file entries are
     * parentDirPath plus separator plus name. For rootPath/chats/7/a.jpg this yields "chats/",
     * "chats/7/" and "chats/7/a.jpg". The top-level version file becomes "/version", which unzip's
     * File(parent, name) resolves back inside rootPath.
     */
    @Throws(IOException::class)
    private fun zipFiles(zipOut: ZipOutputStream, sourceFile: File, parentDirPath: String) {
        for (f in sourceFile.listFiles()) {
            if (f.isDirectory) {
                val entryPath = if (parentDirPath == "") {
                    f.name
                } else {
                    (parentDirPath + File.separator
                            + f.name)
                }
                val entry = ZipEntry(entryPath + File.separator)
                entry.time = f.lastModified()
                entry.isDirectory
                entry.size = f.length()
                zipOut.putNextEntry(entry)
                zipFiles(zipOut, f, entryPath)
            } else {
                if (f.name.contains(".zip")) {
                    zipOut.closeEntry()
                    zipOut.close()
                } else {
                    FileInputStream(f).use { fi ->
                        BufferedInputStream(fi).use { origin ->
                            val zipPath = (parentDirPath + File.separator
                                    + f.name)
                            val entry = ZipEntry(zipPath)
                            entry.time = f.lastModified()
                            entry.isDirectory
                            entry.size = f.length()
                            zipOut.putNextEntry(entry)
                            origin.copyTo(zipOut)
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing if no backup archive exists. Extracted files overwrite files with the same
     * name, and other existing files are left in place.
     */
    @Throws(IOException::class)
    fun unzipToMediaStore() {
        val zipFile = backupFile()
        if (zipFile.exists()) unzip(zipFile, rootPath)
    }

    /**
     * FileOutputStream needs the parent directory to exist. Extraction therefore relies on
     * directory entries coming before their files, the order zipFiles writes them in. parent.mkdir
     * only creates the last path level.
     */
    @Throws(IOException::class)
    private fun unzip(zipFile: File, parent: File) {
        parent.mkdir()
        try {
            val fi = FileInputStream(zipFile)
            ZipInputStream(fi).use { zi ->
                var zipItem: ZipEntry? = zi.nextEntry
                while (zipItem != null) {
                    val entryFile = File(parent, zipItem.name)
                    // skip entries that would end up outside the target directory
                    if (!entryFile.canonicalPath.startsWith(parent.canonicalPath + File.separator)) {
                        zipItem = zi.nextEntry
                        continue
                    }
                    if (zipItem.isDirectory) {
                        val dirFile = File(parent, zipItem.name)
                        dirFile.mkdir()
                    } else {
                        val newFile = File(parent, zipItem.name)
                        FileOutputStream(newFile).use { fo ->
                            zi.copyTo(fo)
                        }
                        zi.closeEntry()
                    }
                    zipItem = zi.nextEntry
                }
            }
        } catch (e: Exception) {
            // The error is printed and passed on to the caller. Entries extracted before the
            // failure stay on disk.
            println(e)
            throw e
        }
    }

    /**
     * Removes the files inside each chat directory, those directories, and the avatar files. It
     * returns false once any delete has failed. The version file and both caches are left
     * untouched, so callers wanting fresh reads also need evictAll.
     */
    fun clear(): Boolean? {
        var result = true
        for (sub in chatDirectory.listFiles()) {
            for (existingFile in sub.listFiles()) {
                result = result && existingFile.delete()
            }
            result = result && sub.delete()
        }
        for (existingFile in avatarDirectory.listFiles()) {
            result = result && existingFile.delete()
        }
        return result
    }

    fun evictAll() {
        thumbnailCache?.evictAll()
        imageCache?.evictAll()
    }

    /**
     * Every message image lives at chats/<chatId>/<uuid>.jpg. getImageMessagePath builds the same
     * path.
     */
    private fun getFileLegacy(message: Message): File {
        val dir = getChatDir(message.chatId.toString())
        return File(dir, message.uuid + ".jpg")
    }

    fun getImageMessagePath(message: Message): String {
        return File(getChatDir(message.chatId.toString()), message.uuid + ".jpg").absolutePath
    }

    fun getChatDir(chatId: String): File {
        return File(chatDirectory, chatId)
    }

    /**
     * The file name matches the "avatar_third_" key prefix that getAvatar and the cache helpers
     * use.
     */
    private fun getAvatar(senderId: String): File {
        return File(avatarDirectory, "avatar_third_$senderId.jpg")
    }

    /**
     * The file name matches the "avatar_own_" key prefix used by the avatar caches.
     */
    private fun getOwnAvatar(numberId: String): File {
        return File(avatarDirectory, "avatar_own_$numberId.jpg")
    }

    fun getOwnAvatarPath(numberId: String): String {
        return getOwnAvatar(numberId).absolutePath
    }

    /**
     * Decodes the stored file at full resolution, bypassing both caches.
     */
    fun getImageFromMessage(message: Message): Bitmap {
        return BitmapFactory.decodeFile(getFileLegacy(message).absolutePath)
    }

    /**
     * The cache key is the uuid alone, so a thumbnail cached at one size is returned for any
     * requested size. With cacheOnly a miss returns null. Otherwise a missing or undecodable file
     * throws FileNotFoundException.
     */
    @Throws(FileNotFoundException::class)
    fun getThumbnail(message: Message, size: Int, cacheOnly: Boolean): Bitmap? {
        var thumbnail = thumbnailCache?.get(message.uuid)
        if (thumbnail == null && !cacheOnly) {
            val file = getFileLegacy(message)
            val options = BitmapFactory.Options()
            options.inSampleSize = calcSampleSize(file, size)
            val fullSize = BitmapFactory.decodeFile(file.absolutePath, options)
                ?: throw FileNotFoundException()
            thumbnail = resize(fullSize, size, false)
            thumbnailCache?.put(message.uuid, thumbnail)
        }
        return thumbnail
    }

    /**
     * Uses two cache levels: a sized bitmap in thumbnailCache, then raw bytes in imageCache, then
     * the file. For id "42", ownAvatar false and size 64, the keys are "avatar_third_42" and
     * "avatar_third_42_64". At density 2.75 the 64 dp size becomes 176 px. With cacheOnly and no
     * cached bytes the result is null.
     */
    @Throws(FileNotFoundException::class)
    fun getAvatar(id: String, cacheOnly: Boolean, ownAvatar: Boolean, size: Int): Bitmap? {
        val key = if (ownAvatar) "avatar_own_$id" else "avatar_third_$id"
        val sizedKey = key + "_" + size
        var logo = thumbnailCache?.get(sizedKey)
        if (logo != null) return logo
        var avatar = imageCache?.get(key)
        if (avatar == null && !cacheOnly) {
            val file = if (ownAvatar) getOwnAvatar(id) else getAvatar(id)
            avatar = try {
                read(file)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                null
            } catch (e: FileTooBigException) {
                e.printStackTrace()
                null
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
            // Any read failure, including a file that read rejects as too big, ends in
            // FileNotFoundException for the caller.
            if (avatar == null) {
                throw FileNotFoundException()
            }
            imageCache?.put(key, avatar)
        }
        if (avatar != null) {
            val sizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size.toFloat(), metrics)
            logo = BitmapFactory.decodeByteArray(avatar, 0, avatar.size)
            logo = resize(logo, sizePx.toInt(), true)
            thumbnailCache?.put(sizedKey, logo)
        }
        return logo
    }

    /**
     * imageCache holds the file's JPEG bytes rather than pixels. A cache hit decodes those bytes
     * without a sample size, while a miss decodes the file with sampling and then caches its
     * bytes.
     */
    @Throws(FileNotFoundException::class)
    fun getImage(message: Message, cacheOnly: Boolean): Bitmap? {
        val imageData = imageCache?.get(message.uuid)
        var image: Bitmap? = null
        if (imageData != null) {
            image = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
        }
        if (image == null && !cacheOnly) {
            val file = getFileLegacy(message)
            val options = BitmapFactory.Options()
            // The decode target of IMAGE_SIZE matches the size stored images are scaled to in
            // copyImageToPrivateStorage.
            options.inSampleSize = calcSampleSize(file, IMAGE_SIZE)
            image = BitmapFactory.decodeFile(file.absolutePath, options)
            if (image == null) {
                throw FileNotFoundException()
            }
            val data = fileToByteArray(file)
            imageCache?.put(message.uuid, data)
        }
        return image
    }

    private fun copyImageThumbnailToCache(message: Message, bitmap: Bitmap) {
        // The 288 dp size is converted with density: at density 3.0 that is 864 px. The result
        // goes under the uuid key, so later getThumbnail calls return it whatever size they ask
        // for.
        val cachedThumbnail: Bitmap = resize(bitmap, (288 * metrics.density).toInt(), false)
        thumbnailCache?.put(message.uuid, cachedThumbnail)
    }

    /**
     * Re-encodes the avatar at JPEG_COMPRESSION_QUALITY under the unsized key. It then drops the
     * sized bitmaps so the next getAvatar call rebuilds them from these bytes.
     */
    private fun copyAvatarToCache(id: String, resource: Bitmap, is_own: Boolean) {
        val os = ByteArrayOutputStream()
        resource.compress(Bitmap.CompressFormat.JPEG, JPG_COMPRESSION_QUALITY, os)
        if (is_own) {
            imageCache?.put("avatar_own_$id", os.toByteArray())
            deleteAvatarFromThumbnailCache(id, is_own)
        } else {
            imageCache?.put("avatar_third_$id", os.toByteArray())
            deleteAvatarFromThumbnailCache(id, is_own)
        }
    }

    /**
     * Only the keys for AVATAR_SIZE_BIG, AVATAR_SIZE_MEDIUM and AVATAR_SIZE_SMALL are removed. A
     * bitmap cached under any other size stays.
     */
    private fun deleteAvatarFromThumbnailCache(id: String, is_own: Boolean) {
        val key = if (is_own) "avatar_own_$id" else "avatar_third_$id"
        thumbnailCache?.remove(key + "_" + AVATAR_SIZE_BIG)
        thumbnailCache?.remove(key + "_" + AVATAR_SIZE_MEDIUM)
        thumbnailCache?.remove(key + "_" + AVATAR_SIZE_SMALL)
    }

    private fun deleteAvatarFromCache(id: String, is_own: Boolean) {
        val key = if (is_own) "avatar_own_$id" else "avatar_third_$id"
        imageCache?.remove(key)
        deleteAvatarFromThumbnailCache(id, is_own)
    }

    /**
     * Returns null when the file is absent. Otherwise the Uri is parsed from the bare absolute
     * path, so it carries no scheme.
     */
    fun getFileUri(message: Message): Uri? {
        val file = getFileLegacy(message)
        return if (file.exists()) {
            Uri.parse(file.absolutePath)
        } else {
            null
        }
    }

    /**
     * Starts the copy at sample exponent 0, which decodes at full resolution.
     */
    @Throws(ImageCopyException::class)
    fun copyImageToPrivateStorage(message: Message, image: Uri): File {
        return copyImageToPrivateStorage(message, image, 0)
    }

    /**
     * sampleSize is an exponent: inSampleSize = 2^sampleSize gives 1, 2, 4 and 8 for 0 to 3. An
     * OutOfMemoryError retries with the next exponent, and at 3 the check 3+1 > 3 gives up. That
     * makes at most four attempts. Other failures map to string-resource error ids.
     */
    @Throws(ImageCopyException::class)
    private fun copyImageToPrivateStorage(message: Message, image: Uri, sampleSize: Int): File {
        return try {
            val inputStream = context.contentResolver.openInputStream(image)!!
            val file = getFileLegacy(message)
            file.parentFile.mkdirs()
            file.createNewFile()
            val options = BitmapFactory.Options()
            options.inSampleSize = 2.0.pow(sampleSize.toDouble()).toInt()
            val originalBitmap = inputStream.use { BitmapFactory.decodeStream(it, null, options) }
            if (originalBitmap == null) {
                throw ImageCopyException(R.string.error_not_an_image_file)
            }
            // Stored images are limited to IMAGE_SIZE before any rotation is applied.
            var scaledBitmap = resize(originalBitmap, IMAGE_SIZE, false)
            // Only a positive value from getRotation leads to rotate.
            val rotation = getRotation(image, context)
            if (rotation > 0) {
                scaledBitmap = rotate(scaledBitmap, rotation)
            }
            val os: OutputStream = FileOutputStream(file)
            if (!scaledBitmap.compress(
                    Bitmap.CompressFormat.JPEG, JPG_COMPRESSION_QUALITY, os
                )
            ) {
                os.close()
                throw ImageCopyException(R.string.error_compressing_image)
            }
            copyImageThumbnailToCache(message, scaledBitmap)
            os.flush()
            os.close()
            val size = file.length().toString()
            val storedWidth = scaledBitmap.width
            val storedHeight = scaledBitmap.height
            // The body records file size, stored width, stored height and file name, for example
            // "48213,1280,960,<uuid>.jpg". The dimensions are taken after scaling and rotation.
            message.body = size + "," + storedWidth + "," + storedHeight + "," + message.uuid + ".jpg"
            // The file's modification time is set to the message timestamp.
            file.setLastModified(message.timeStamp)
            file
        } catch (e: FileNotFoundException) {
            throw ImageCopyException(R.string.error_file_not_found)
        } catch (e: IOException) {
            throw ImageCopyException(R.string.error_io_exception)
        } catch (e: SecurityException) {
            throw ImageCopyException(R.string.error_security_exception_during_image_copy)
        } catch (e: OutOfMemoryError) {
            if (sampleSize + 1 > 3) {
                throw ImageCopyException(R.string.error_out_of_memory)
            }
            copyImageToPrivateStorage(message, image, sampleSize + 1)
        }
    }

    /**
     * Decodes the bytes and scales them to AVATAR_SIZE before the Bitmap overload writes them.
     */
    @Throws(ImageCopyException::class)
    fun copyAvatarToPrivateStorage(sender: String, bytes: ByteArray, ownAvatar: Boolean): File {
        val originalBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val bitmap = resize(originalBitmap, AVATAR_SIZE, false)
        return copyAvatarToPrivateStorage(sender, bitmap, ownAvatar)
    }

    @Throws(ImageCopyException::class)
    fun copyAvatarToPrivateStorage(id: String, avatar: Bitmap, ownAvatar: Boolean): File {
        return try {
            val file = if (ownAvatar) getOwnAvatar(id) else getAvatar(id)
            file.parentFile.mkdirs()
            file.createNewFile()
            // Avatars are stored at AVATAR_SIZE px.
            val scaledBitmap = resize(avatar, AVATAR_SIZE, false)
            val os: OutputStream = FileOutputStream(file)
            if (!scaledBitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    JPG_COMPRESSION_QUALITY,
                    os
                )
            ) {
                os.close()
                throw ImageCopyException(R.string.error_compressing_image)
            }
            copyAvatarToCache(id, scaledBitmap, ownAvatar)
            os.flush()
            os.close()
            file
        } catch (e: FileNotFoundException) {
            throw ImageCopyException(R.string.error_file_not_found)
        } catch (e: IOException) {
            throw ImageCopyException(R.string.error_io_exception)
        } catch (e: SecurityException) {
            throw ImageCopyException(R.string.error_security_exception_during_image_copy)
        } catch (e: OutOfMemoryError) {
            throw ImageCopyException(R.string.error_out_of_memory)
        }
    }

    /**
     * Deletes the stored file first, then the cache entries. Any exception is swallowed, and if
     * the file deletion throws the cached copies remain.
     */
    fun deleteAvatarthird(contactId: String) {
        try {
            deleteFile(getAvatar(contactId))
            deleteAvatarFromCache(contactId, false)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Same as deleteAvatarthird, but for the "avatar_own_" file and keys.
     */
    fun deleteOwnAvatar(lnumId: String) {
        try {
            deleteFile(getOwnAvatar(lnumId))
            deleteAvatarFromCache(lnumId, true)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Recursively removes chats/<chat.id>. Cached images for its messages are not evicted.
     */
    fun removeFiles(chat: Chat) {
        try {
            this.deleteFile(getChatDir(chat.id.toString()))
        } catch (e: IOException) {
        }
    }

    /**
     * Removes the message's image file. The uuid entries in both caches stay.
     */
    fun removeFiles(message: Message) {
        try {
            this.deleteFile(this.getFileLegacy(message))
        } catch (e: IOException) {
        }
    }

    /**
     * Children are deleted first so that each directory is empty when its own delete runs. The
     * boolean results of delete are ignored.
     */
    @Throws(IOException::class)
    private fun deleteFile(f: File) {
        if (f.isDirectory) {
            for (c in f.listFiles()) {
                deleteFile(c)
            }
        }
        f.delete()
    }

    /**
     * The name is "IMG_" plus a timestamp with milliseconds. createTempFile adds random digits
     * before ".jpg". The file sits in the app-specific external Pictures directory, and null is
     * returned if creation fails.
     */
    fun getPhotoFile(): File? {
        val imageFileName = "IMG_" + imageDateFormat.format(Date())
        val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        var file: File? = null
        try {
            file = File.createTempFile(imageFileName, ".jpg", storageDir)
        } catch (e: Exception) {
            Log.d(TAG, "failed to create temp file")
        }
        return file
    }

    /**
     * Inserts a MediaStore row under Pictures/<albumName> with a JPEG MIME type and returns the
     * resolver with the new row's Uri. RELATIVE_PATH needs API 29, and the only caller checks for
     * Q first. The result is null when insert returns null.
     */
    private fun getAlbumStorageUri(
        albumName: String,
        clearFileName: String,
    ): Pair<ContentResolver, Uri>? {
        val resolver = context.contentResolver
        val contentValues = ContentValues()
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, clearFileName)
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        contentValues.put(
            MediaStore.MediaColumns.RELATIVE_PATH,
            Environment.DIRECTORY_PICTURES + "/" + albumName
        )

        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)?.let {
            Pair(resolver, it)
        }
    }

    /**
     * A directory under the shared public Pictures folder, used for the backup archive and for
     * gallery copies below Q.
     */
    private fun getAlbumStorageDir(albumName: String): File {
        // Get the directory for the user's public pictures directory.
        val file = File(
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
            ), albumName
        )
        file.mkdirs()
        return file
    }

    /**
     * Saves a image to the android gallery
     * @param path is the Path
     * @return true if the image was saved
     */
    fun savePictureInGallery(path: String): Boolean {

        val file = File(path)

        // From Q on, the copy goes through a MediaStore row whose display name drops the
        // extension. Older versions copy the file directly into the public album.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            val uriPath = getAlbumStorageUri(COCONUT_DIR_IN_GALLERY, file.nameWithoutExtension)
            if (uriPath != null) {
                val resolver = uriPath.first
                val uri = uriPath.second

                try {
                    val inputStream = FileInputStream(path)
                    val outputStream = resolver.openOutputStream(uri)
                    // A null output stream falls through, and the method returns false.
                    if (outputStream != null) {
                        inputStream.copyTo(outputStream, 1024)
                        inputStream.close()
                        outputStream.flush()
                        outputStream.close()
                        triggerScan(File(uri.path!!))
                        return true
                    }
                } catch (e: Exception) {

                }
            }
        } else {
            // The copy keeps the source file name, and an existing file with that name is
            // overwritten.
            val newFile = File(getAlbumStorageDir(COCONUT_DIR_IN_GALLERY), file.name)
            try {
                val inputStream = FileInputStream(path)
                val outputStream = FileOutputStream(newFile.absolutePath)
                inputStream.copyTo(outputStream, 1024)
                inputStream.close()
                outputStream.flush()
                outputStream.close()
                triggerScan(newFile)
                return true

            } catch (e: Exception) {
            }

        }
        return false;
    }

    /**
     * No client or callback is passed, so the scan runs in the background and nothing here waits
     * for it.
     */
    private fun triggerScan(file: File) {
        MediaScannerConnection.scanFile(
            context, arrayOf(file.path), null, null
        )
    }

    /**
     * sizeOf counts KB, matching the KB budget from init. A 300,000-byte JPEG weighs 292, and
     * entries under 1 KB weigh 0. Only size is passed to LruCache as the budget.
     */
    private class ImageCache internal constructor(val size: Int, val maxSize: Int) :
        LruCache<String, ByteArray>(size) {
        override fun sizeOf(key: String, value: ByteArray): Int {
            return value.size / 1024
        }
    }

    /**
     * Weighs a bitmap by its pixel memory in KB. An 864×648 ARGB_8888 thumbnail is 2,239,488
     * bytes, which gives 2187.
     */
    private class ThumbnailCache internal constructor(val size: Int, val maxSize: Int) :
        LruCache<String, Bitmap>(size) {
        override fun sizeOf(key: String, value: Bitmap): Int {
            return value.byteCount / 1024
        }
    }

    /**
     * IMAGE_SIZE and AVATAR_SIZE are pixel bounds for stored files. The three AVATAR_SIZE_* values
     * are dp sizes whose numbers also form the sized cache keys. All JPEG writes here use quality
     * 75.
     */
    companion object: SingletonHolder<FileBackend, Context>(::FileBackend) {
        private const val IMAGE_SIZE = 1280
        const val AVATAR_SIZE = 768
        const val AVATAR_SIZE_BIG = 256 // dp
        const val AVATAR_SIZE_MEDIUM = 64 // dp
        const val AVATAR_SIZE_SMALL = 48 // dp
        private const val COCONUT_DIR_IN_GALLERY = "Coconut Images"
        private const val JPG_COMPRESSION_QUALITY = 75
    }
}
