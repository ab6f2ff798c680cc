/*
 * Builds ACTION_SEND chooser intents for sharing text, text with a downloaded image, or text with
 * the launcher icon. shareTextAndImage downloads on the IO dispatcher of the supplied scope, then
 * switches to Main to start the chooser. A failed download yields null, and the share falls back
 * to plain text. Downloaded images go to the cache directory and are handed out through a
 * FileProvider whose authority is the package name plus ".fileprovider".
 */
package ir.draravel.jibak

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShareHelper(
    private val context: Context,
    private val lifecycleScope: CoroutineScope
) {

    fun shareText(title: String, text: String, url: String) {
        val shareText = when {
            text.isNotEmpty() && url.isNotEmpty() -> "$text\n$url"
            text.isNotEmpty() -> text
            else -> url
        }
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareText)
            putExtra(Intent.EXTRA_TITLE, title)
        }
        context.startActivity(Intent.createChooser(shareIntent, title))
    }

    fun shareTextAndImage(text: String, url: String, imageUrl: String) {
        // The download is tied to the supplied scope, so cancelling that scope stops the chooser
        // from being started once the work resumes on Main.
        lifecycleScope.launch(Dispatchers.IO) {
            val imageFile = downloadImage(imageUrl)
            withContext(Dispatchers.Main) {
                shareWithImageFile(text, url, imageFile)
            }
        }
    }

    fun shareWithAppIcon(title: String, text: String, url: String) {
        // Points at the launcher icon resource through an android.resource URI rather than a file,
        // so no FileProvider URI or read grant is involved.
        val iconUri = Uri.parse("android.resource://${context.packageName}/${R.mipmap.ic_launcher}")
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/*"
            putExtra(Intent.EXTRA_STREAM, iconUri)
            putExtra(Intent.EXTRA_TITLE, title)
            putExtra(Intent.EXTRA_TEXT, "$text\n$url")
        }
        context.startActivity(Intent.createChooser(shareIntent, "اشتراک گذاری"))
    }

    private fun downloadImage(imageUrl: String): File? {
        return try {
            val connection = URL(imageUrl).openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input = connection.inputStream
            // The timestamp gives each download its own cache file, saved under a .png name
            // whatever the source format.
            val file = File(context.cacheDir, "shared_image_${System.currentTimeMillis()}.png")
            // Closing the stream and disconnecting free the connection's socket.
            input.use {
                FileOutputStream(file).use { output ->
                    input.copyTo(output)
                }
            }
            connection.disconnect()
            file
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun shareWithImageFile(text: String, url: String, imageFile: File?) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            // With no image, the intent switches to text/plain and carries only the text and url.
            type = if (imageFile != null) "image/*" else "text/plain"
            putExtra(Intent.EXTRA_TEXT, "$text\n$url")
            if (imageFile != null) {
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", imageFile)
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the chosen receiving app read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        context.startActivity(Intent.createChooser(shareIntent, "اشتراک گذاری"))
    }
}
