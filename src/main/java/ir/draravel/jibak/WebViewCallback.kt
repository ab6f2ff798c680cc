/*
 * Declares what a WebView host must supply: its Context, a chrome client, connectivity checking
 * and no-internet UI, a hook for the OTP page, and handlers for social share and WhatsApp, tel,
 * sms and mailto links.
 */
package ir.draravel.jibak

import android.content.Context
import android.webkit.WebChromeClient

interface WebViewCallback {
    val context: Context
    fun createChromeClient(): WebChromeClient
    fun isInternetAvailable(): Boolean
    fun showNoInternet()
    fun onOtpPageLoaded()

    fun handleWhatsAppShareLink(url: String)
    fun openFacebookShare(url: String)
    fun openTwitterShare(url: String)
    fun openInstagramShare(url: String)
    fun openTelegramShare(url: String)

    fun handleWhatsAppLink(url: String)
    fun handleTelLink(url: String)
    fun handleSmsLink(url: String)
    fun handleMailtoLink(url: String)
}
