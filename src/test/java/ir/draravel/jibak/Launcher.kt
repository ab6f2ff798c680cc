package ir.draravel.jibak

import android.view.View
import android.webkit.WebView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

import java.util.concurrent.TimeUnit

/**
 * The start command (see README): Robolectric stands in for Android, online, and launches
 * MainActivity with the launcher intent, or with the VIEW intent of the link given as -Dlink.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        Host.setOnline(true)
        val activity = Host.launch(Host.intent(System.getProperty("link"))).get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        Host.finishPages(webView)
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)

        val layouts = mapOf("splash" to R.id.layout_splash, "web view" to R.id.webview, "no internet" to R.id.layout_no_internet)
        val shown = layouts.filterValues { activity.findViewById<View>(it).visibility == View.VISIBLE }.keys
        println("Showing: ${shown.joinToString()}")
        println("WebView URL: ${shadowOf(webView).lastLoadedUrl}")
    }
}
