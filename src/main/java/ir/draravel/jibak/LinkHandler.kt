package ir.draravel.jibak

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.net.toUri

/**
 * Opens the links that WebViewManager.handleUrl hands to the host in the app made for them.
 */
class LinkHandler(private val context: Context) {

    companion object {
        private const val TAG = "LinkHandler"
    }

    fun handleTelLink(url: String) = open(Intent.ACTION_DIAL, url)
    fun handleMailtoLink(url: String) = open(Intent.ACTION_SENDTO, url)
    fun handleSmsLink(url: String) = open(Intent.ACTION_SENDTO, url)
    fun handleWhatsAppLink(url: String) = open(Intent.ACTION_VIEW, url)
    fun handleWhatsAppShareLink(url: String) = open(Intent.ACTION_VIEW, url)

    fun openFacebookShare(url: String) = open(Intent.ACTION_VIEW, url)
    fun openInstagramShare(url: String) = open(Intent.ACTION_VIEW, url)
    fun openTwitterShare(url: String) = open(Intent.ACTION_VIEW, url)
    fun openTelegramShare(url: String) = open(Intent.ACTION_VIEW, url)

    private fun open(action: String, url: String) {
        try {
            val intent = Intent(action, url.toUri()).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            // No app for the link: it is logged and the page stays where it is.
            Log.e(TAG, "Cannot open link: $url", e)
        }
    }
}
