package ir.draravel.jibak

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.webkit.WebView

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/** What Android does around the app, which Robolectric leaves to the caller. */
object Host {

    /** The active network reaches the internet, or there is none that does. */
    fun setOnline(online: Boolean) {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance().takeIf { online }
        capabilities?.let { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** The launcher intent, or the VIEW intent of a link. */
    fun intent(link: String? = null): Intent = if (link.isNullOrEmpty()) {
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    } else {
        Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
    }

    fun launch(intent: Intent = intent()): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** Finishes each page the WebView loads, as the real WebView would, until none is left. */
    fun finishPages(webView: WebView) {
        val shadow = shadowOf(webView)
        var finished: String? = null
        while (shadow.lastLoadedUrl != null && shadow.lastLoadedUrl != finished) {
            finished = shadow.lastLoadedUrl
            shadow.pushEntryToHistory(finished)
            shadow.webViewClient.onPageFinished(webView, finished)
            ShadowLooper.idleMainLooper()
        }
    }
}
