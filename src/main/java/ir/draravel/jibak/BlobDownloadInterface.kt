/*
 * Saves files that page JavaScript passes in as base64 text into the shared Downloads location,
 * and reports each download through toasts and one notification. onBlobDownload keeps only the
 * last path segment of the name, prefixes a millisecond timestamp and posts an ongoing
 * notification. It then decodes and writes on a new thread. That thread probes Downloads for a
 * free display name and saves through MediaStore on Android 10 and later, with the legacy public
 * directory as fallback. It then replaces the ongoing notification with a completion or failure
 * one under the same id.
 */
package ir.draravel.jibak

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.UUID

/**
 * Receives base64-encoded blob payloads from the WebView bridge and writes
 * them into the public Downloads collection. Provides basic notifications
 * and toast feedback so users know the download outcome.
 */
class BlobDownloadInterface(private val context: Context) {

    /**
     * createNotificationChannel and every notification builder read the same channel id constant;
     * the channel name is the label users see in system settings.
     */
    companion object {
        private const val TAG = "BlobDownloadInterface"
        private const val NOTIFICATION_CHANNEL_ID = "blob_downloads"
        private const val NOTIFICATION_CHANNEL_NAME = "File Downloads"
    }

    /**
     * Fetched from the context on every access instead of being stored in a field.
     */
    private val notificationManager: NotificationManager
        get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * On Android 8 and later, notifications posted to a channel that does not exist are not shown,
     * so the channel is registered when the object is built.
     */
    init {
        createNotificationChannel()
    }

    /**
     * WebView calls bridge methods on a background thread, not the main thread. This one returns
     * as soon as the work is queued, so the page gets no success or failure value back.
     */
    @JavascriptInterface
    fun onBlobDownload(base64Data: String, mimeType: String, name: String) {
        // Keeps only the text after the last forward or back slash, e.g. dir/sub\report.pdf
        // becomes report.pdf, so the name carries no directory part.
        val displayName = name.substringAfterLast('/').substringAfterLast('\\')
        // Prefixing the current epoch milliseconds makes clashes rare, e.g. report.pdf at 1234 ms
        // becomes 1234_report.pdf. An empty name still gives a non-blank result such as 1234_.
        val timestampedName = System.currentTimeMillis().toString() + "_" + displayName

        showToastOnMain("Saving $timestampedName...")

        // One random id per call is reused by the progress, completion and error notifications, so
        // each later notify replaces the earlier one instead of stacking.
        val notificationId = UUID.randomUUID().hashCode()
        // A notification failure is only logged, and the download goes ahead without it.
        try {
            val progressNotification = buildProgressNotification(timestampedName, notificationId)
            notificationManager.notify(notificationId, progressNotification)
        } catch (error: Exception) {
            Log.e(TAG, "Progress notification failed", error)
        }

        // Decoding and disk I/O run on a plain thread so the bridge call returns quickly; nothing
        // joins or cancels it.
        Thread {
            var uniqueFileName: String = timestampedName

            try {
                // The payload sits in memory twice here, as the string and as the decoded bytes.
                // Malformed base64 throws IllegalArgumentException, which reaches the outer catch
                // and gives the failure toast and notification.
                val bytes = Base64.decode(
                    base64Data,
                    Base64.DEFAULT
                )
                // A blank MIME type falls back to the generic binary type, so MediaStore always
                // receives one.
                val effectiveMimeType = when {
                    mimeType.isBlank() -> "application/octet-stream"
                    else -> mimeType
                }

                // امن تولید نام یکتا (با try/catch داخلی)
                uniqueFileName = generateUniqueFileName(timestampedName)

                // Null means both the MediaStore and the legacy path returned nothing; an
                // exception from this call goes to the catch below instead.
                val result: Uri? = saveFileToDownloads(bytes, uniqueFileName, effectiveMimeType)

                if (result != null) {
                    Log.d(TAG, "File saved: $result")
                    showToastOnMain("Downloaded: $uniqueFileName")
                    try {
                        val completionNotification = buildCompletionNotification(uniqueFileName, result, notificationId)
                        notificationManager.notify(notificationId, completionNotification)
                    } catch (notifyError: Exception) {
                        Log.e(TAG, "Success notification failed", notifyError)
                    }
                } else {
                    Log.e(TAG, "Could not save file (null URI)")
                    showToastOnMain("Could not save file (null URI)")
                    try {
                        val errorNotification = buildErrorNotification(uniqueFileName, notificationId)
                        notificationManager.notify(notificationId, errorNotification)
                    } catch (notifyError: Exception) {
                        Log.e(TAG, "Error notification failed", notifyError)
                    }
                }
            } catch (error: Exception) {
                // Any exception from decoding or saving ends here. The error notification uses
                // timestampedName because uniqueFileName may not have been computed yet.
                Log.e(TAG, "Blob download failed", error)
                showToastOnMain("Download error: ${error.message}")
                try {
                    val errorNotification = buildErrorNotification(timestampedName, notificationId)
                    notificationManager.notify(notificationId, errorNotification)
                } catch (notifyError: Exception) {
                    Log.e(TAG, "Could not show error notification", notifyError)
                }
            }
        }.start()
    }

    /**
     * Generates a unique file name for Downloads.
     * It tries the original name first; if taken, appends "_(n)" before the extension.
     * If after 100 tries it's still taken, falls back to a timestamp suffix.
     */
    private fun generateUniqueFileName(originalName: String): String {
        // If probing throws, the catch returns download_ followed by the current millis, with no
        // extension.
        return try {
            // This return leaves the whole function from inside the try. The only caller passes a
            // timestamp-prefixed name, so this branch is not reached from onBlobDownload.
            if (originalName.isBlank()) return "download_${System.currentTimeMillis()}"

            val baseName: String
            val extension: String

            // جداسازی پسوند
            if (originalName.contains(".")) {
                // Splits at the last dot, e.g. 1234_a.tar.gz gives base 1234_a.tar and extension
                // .gz, so a counter lands before .gz.
                baseName = originalName.substringBeforeLast(".")
                extension = "." + originalName.substringAfterLast(".")
            } else {
                baseName = originalName
                extension = ""
            }

            var counter = 1
            var candidate = originalName
            val maxAttempts = 100

            // Probes the original name, then _(1) through _(99), which is 100 lookups at most.
            // When _(99) is taken, the loop builds _(100) and counter reaches 101. The timestamp
            // name then replaces it without being probed, e.g. 1234_report_5678.pdf.
            while (fileExistsInDownloads(candidate)) {
                candidate = baseName + "_(" + counter + ")" + extension
                counter++
                if (counter > maxAttempts) {
                    candidate = baseName + "_" + System.currentTimeMillis() + extension
                    break
                }
            }

            candidate
        } catch (e: Exception) {
            Log.e(TAG, "generateUniqueFileName failed, using timestamp fallback", e)
            "download_" + System.currentTimeMillis()
        }
    }

    /**
     * Checks whether a file with the same display name exists in Downloads.
     * Uses MediaStore on Android 10+ and legacy File API on older versions.
     */
    private fun fileExistsInDownloads(fileName: String): Boolean {
        // Any failure is logged and reported as false, so a probe that fails treats the name as
        // free.
        try {
            // Below Android 10 the public Downloads directory is checked directly through a File
            // path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val file = File(downloadsDir, fileName)
                return file.exists()
            }

            // Android 10+ : MediaStore (scoped storage)
            val projection = arrayOf(MediaStore.Downloads.DISPLAY_NAME)
            // MediaStore.Downloads.DISPLAY_NAME maps to the _display_name column
            val selection = MediaStore.Downloads.DISPLAY_NAME + " = ?"
            // The name is passed as a bound argument, so quotes in it are matched literally and
            // not parsed as SQL.
            val selectionArgs = arrayOf(fileName)

            // use closes the cursor; the return inside it leaves the function with whether any row
            // matched.
            context.contentResolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null
            )?.use { cursor ->
                return cursor.count > 0
            }
            // Reached only when the query returned a null cursor.
            return false
        } catch (e: Exception) {
            Log.e(TAG, "fileExistsInDownloads error", e)
            return false
        }
    }

    /**
     * Persists the decoded bytes into the Downloads collection and returns the URI.
     * Tries MediaStore first (scoped storage) and gracefully falls back to legacy file APIs.
     */
    private fun saveFileToDownloads(data: ByteArray, fileName: String, mimeType: String): Uri? {
        // MediaStore is tried from Android 10 on. A null there drops through to the legacy write,
        // which is also the only path below 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val uri = saveUsingMediaStore(data, fileName, mimeType)
            if (uri != null) {
                return uri
            }
            Log.w(TAG, "MediaStore failed, trying legacy file save")
        }
        // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
        // configured paths. That exception reaches the catch in onBlobDownload after the file has
        // already been written.
        val file = saveUsingLegacyFile(data, fileName)
        // A content Uri, since a file Uri in the completion notification's intent throws on N and later.
        return if (file != null) FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file) else null
    }

    /**
     * Legacy file save for pre–Android Q (and fallback when MediaStore fails).
     */
    private fun saveUsingLegacyFile(data: ByteArray, fileName: String): File? {
        // Any exception while writing is logged and turned into null.
        return try {
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // The mkdirs result is not checked. If the folder is still missing, FileOutputStream
            // throws and the catch returns null.
            if (!downloadsDir.exists()) downloadsDir.mkdirs()

            val file = File(downloadsDir, fileName)
            // FileOutputStream truncates an existing file of the same name, and use closes it even
            // when write throws.
            FileOutputStream(file).use { fos -> fos.write(data) }

            // Notify system to scan new file
            context.sendBroadcast(
                Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file))
            )

            Log.d(TAG, "Legacy file saved: ${file.absolutePath}")
            file
        } catch (e: Exception) {
            Log.e(TAG, "Legacy save failed", e)
            null
        }
    }

    /**
     * Writes the file into MediaStore.Downloads on Android Q+.
     */
    private fun saveUsingMediaStore(data: ByteArray, fileName: String, mimeType: String): Uri? {
        // Set once the row is inserted, so that a failed write deletes it in the catch below.
        var insertedUri: Uri? = null
        return try {
            // RELATIVE_PATH files the row under Downloads, and IS_PENDING 1 hides it from other
            // apps until the bytes are written.
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, mimeType)
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                put(MediaStore.Downloads.IS_PENDING, 1)
            }

            val resolver = context.contentResolver
            // A null insert leaves no row behind, so this returns without deleting anything.
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            if (uri == null) {
                Log.e(TAG, "MediaStore insert returned null URI")
                return null
            }

            insertedUri = uri
            // A null stream goes to the run block, whose return exits the whole function after the
            // empty row is deleted.
            resolver.openOutputStream(uri)?.use { output: OutputStream ->
                output.write(data)
            } ?: run {
                Log.e(TAG, "Failed to open output stream for $uri")
                // cleanup the empty entry
                resolver.delete(uri, null, null)
                return null
            }

            // finalize
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)

            Log.d(TAG, "MediaStore file saved: $uri")
            uri
        } catch (e: Exception) {
            Log.e(TAG, "MediaStore save failed", e)
            insertedUri?.let { context.contentResolver.delete(it, null, null) }
            null
        }
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android 8. IMPORTANCE_LOW shows the notifications without
        // sound, and creating a channel again with the same id does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            )
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * The progress bar is indeterminate and the notification is ongoing, so it cannot be swiped
     * away while the save runs.
     */
    private fun buildProgressNotification(fileName: String, notificationId: Int): Notification {
        return NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("Downloading $fileName")
            .setContentText("Saving file...")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setProgress(0, 0, true)
            .setOngoing(true)
            .build()
    }

    private fun buildCompletionNotification(fileName: String, fileUri: Uri, notificationId: Int): Notification {
        val resolver = context.contentResolver
        // getType asks whichever provider owns the Uri, MediaStore or FileProvider; a null result
        // leaves the intent without a type.
        val mimeType = resolver.getType(fileUri)

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(fileUri, mimeType)
            // The read grant lets the viewer app open a content Uri it has no other access to.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on. Using notificationId
        // as the request code keeps each download's intent separate.
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val pendingIntent = PendingIntent.getActivity(context, notificationId, intent, flags)

        // Tapping opens the file in a viewer the system picks, and auto-cancel then dismisses the
        // notification.
        return NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("Download complete")
            .setContentText(fileName)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOngoing(false)
            .setProgress(0, 0, false)
            .build()
    }

    /**
     * There is no content intent, so tapping only dismisses it.
     */
    private fun buildErrorNotification(fileName: String, notificationId: Int): Notification {
        return NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("Download failed")
            .setContentText("Could not save $fileName")
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setAutoCancel(true)
            .build()
    }

    /**
     * Toast needs a looper thread, and neither the bridge thread nor the worker thread has one, so
     * each call posts through a new main-looper Handler.
     */
    private fun showToastOnMain(message: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
}
