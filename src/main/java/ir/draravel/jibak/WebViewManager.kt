/*
 * Sets up a WebView for the app's site and decides where each navigation goes. setup applies the
 * settings, registers a JavaScript bridge object, and installs a WebViewClient. On each
 * navigation, URLs ending in a file extension are sent to the system DownloadManager. Subframe
 * loads on allowed hosts stay in place, and everything else goes through handleUrl. handleUrl
 * hands special schemes and share links to the callback, loads allowed hosts in this view, and
 * offers other URLs to external apps. After each page finishes, the client fires the callbacks and
 * injects a script that turns blob links into bridge calls carrying base64 data.
 */
package ir.draravel.jibak

import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.util.Log
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.getSystemService
import androidx.core.net.toUri

import java.net.URLConnection

/**
 * callback supplies the chrome client, the link handlers, the connectivity check and the context
 * used to start external activities; onWebViewReady and onPageFinished are both called, in that
 * order, after every finished page load.
 */
class WebViewManager(
    private val callback: WebViewCallback,
    private val webView: WebView,
    private val onPageFinished: () -> Unit,
    private val urlLoader: (WebView, String) -> Unit,
    private val onWebViewReady: () -> Unit
) {
    companion object {
        private const val TAG = "WebViewManager"
    }

    /**
     * Call this before loading any page, so that the client and the bridge are already in place
     * when the first navigation happens.
     */
    fun setup() {
        webView.apply {
            isFocusable = true
            isFocusableInTouchMode = true

            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                builtInZoomControls = true
                displayZoomControls = false
                setSupportZoom(true)
                defaultTextEncodingName = "utf-8"
                loadsImagesAutomatically = true
                // An HTTPS page may not load HTTP subresources; they are blocked rather than mixed
                // in.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                cacheMode = WebSettings.LOAD_DEFAULT
                // Links that ask for a new window do not create one; the WebView does not hand out
                // extra windows.
                setSupportMultipleWindows(false)
            }

            scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY

            // اضافه کردن رابط JavaScript برای هندل کردن blob
            addJavascriptInterface(
                BlobDownloadInterface(webView.context),
                "BlobDownloadBridge"
            )

            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest
                ): Boolean {
                    val url = request.url.toString()
                    Log.d(TAG, "shouldOverrideUrlLoading (new): $url")
                    // اگر لینک قابل دانلود است، با DownloadManager هندل کن
                    if (isDownloadCandidate(url, request)) {
                        downloadWithDownloadManager(url)
                        // Returning true cancels the WebView's own load, so the file is only
                        // fetched by DownloadManager and not also shown in the page.
                        return true
                    }
                    // A frame of the page navigates in place, so that its page is not replaced.
                    if (!request.isForMainFrame && isUrlAllowed(url)) return false
                    // Main-frame navigations, and subframes to hosts that are not allowed, go
                    // through handleUrl, which returns true in every case except a null URL.
                    return handleUrl(url, view)
                }

                @Deprecated("Deprecated in API 24")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    // This overload is the one used before API 24. It has no frame information, so
                    // every URL that is not a download goes through handleUrl.
                    Log.d(TAG, "shouldOverrideUrlLoading (deprecated): $url")
                    if (url != null && isDownloadCandidate(url, null)) {
                        downloadWithDownloadManager(url)
                        return true
                    }
                    return handleUrl(url, view)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Matches on the lowercased path prefix, so "/Login?x" and "/auth/otp" both
                    // count, and so does "/authors".
                    if (url != null && isOtpPageUrl(url)) {
                        callback.onOtpPageLoaded()
                    }
                    onWebViewReady()
                    onPageFinished()

                    // تزریق جاوااسکریپت برای هندل کردن دانلود blob
                    if (view != null) {
                        // The script is injected again after every page finish; its window flag
                        // makes repeat injections into the same document do nothing.
                        injectBlobDownloadScript(view)
                    }
                }

                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? {
                    // Passes every request through unchanged, so the WebView fetches resources
                    // itself.
                    return super.shouldInterceptRequest(view, request)
                }
            }

            webChromeClient = callback.createChromeClient()
        }
    }

    /**
     * Compares only the end of the whole URL string, so "a/b.pdf" matches but "a/b.pdf?token=1"
     * does not, because the query follows the extension. Blob URLs are left to the injected
     * script.
     */
    private fun isDownloadCandidate(url: String, request: WebResourceRequest?): Boolean {
        // آدرس‌هایی که دانلود فایل معمولاً هستند (با پسوند مناسب)
        if (url.startsWith("blob:")) return false // مدیریت جداگانه
        val lower = url.lowercase()
        return lower.endsWith(".pdf") || lower.endsWith(".zip") ||
                lower.endsWith(".doc") || lower.endsWith(".docx") ||
                lower.endsWith(".xls") || lower.endsWith(".xlsx") ||
                lower.endsWith(".png") || lower.endsWith(".jpg") ||
                lower.endsWith(".jpeg") || lower.endsWith(".mp4") ||
                lower.endsWith(".mp3")
    }

    private fun downloadWithDownloadManager(url: String) {
        // The MIME type comes from the URL's extension map, then from a guess based on the file
        // name, and finally falls back to a generic binary type.
        val mimeType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url))
            ?: URLConnection.guessContentTypeFromName(url)
            ?: "application/octet-stream"

        // The file name comes from the last path segment, so ".../files/report.pdf" saves as
        // "report.pdf" in the public Downloads folder.
        val fileName = URLUtil.guessFileName(url, null, mimeType)
        val request = DownloadManager.Request(url.toUri()).apply {
            setMimeType(mimeType)
            setTitle(fileName)
            setDescription("Downloading...")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            // DownloadManager makes its own HTTP request, so the WebView's cookies for this URL
            // are copied into a header to keep the same session.
            val cookie = CookieManager.getInstance().getCookie(url)
            if (!cookie.isNullOrBlank()) {
                addRequestHeader("Cookie", cookie)
            }
        }

        // The `!!` throws if the DownloadManager service cannot be obtained.
        val dm = webView.context.getSystemService<DownloadManager>()!!
        dm.enqueue(request)
    }

    private fun isOtpPageUrl(url: String): Boolean {
        return try {
            // A URL that cannot be parsed, or has no path, counts as not an OTP page.
            val path = url.toUri().path?.lowercase()
            path != null && (path.startsWith("/auth") || path.startsWith("/login"))
        } catch (e: Exception) {
            false
        }
    }

    /**
     * تزریق یک اسکریپت برای رهگیری لینک‌های blob و انتقال آنها به اندروید
     */
    private fun injectBlobDownloadScript(webView: WebView) {
        // The script works two ways. window.open with a blob URL, and clicks on blob links caught
        // in the capture phase before page handlers, both read the blob as a data URL and pass the
        // base64 part after the comma to the bridge. The window.open path takes the name from
        // Content-Disposition or builds one such as "download_<ms>.pdf" from a type of
        // "application/pdf". The click path uses the link's download attribute or falls back to
        // "download".
        val js = """
(function() {
    // Already injected? Check a flag
    if (window.__blobDownloadInjected) return;
    window.__blobDownloadInjected = true;

    // Handle <a> clicks or navigations that lead to a blob URL
    function processBlobUrl(url) {
        if (!url || !url.startsWith('blob:')) return false;

        let contentDisp = null;
        fetch(url)
        .then(response => {
            if (!response.ok) return;
            contentDisp = response.headers ? response.headers.get('Content-Disposition') : null;
            const blob = response.blob();
            return blob;
        })
        .then(blob => {
            if (!blob) return;
            const reader = new FileReader();
            reader.onloadend = function() {
                const base64Data = reader.result.split(',')[1]; // strip data:...;base64,
                const mimeType = blob.type || 'application/octet-stream';
                // Try to extract a meaningful file name from the page or Content-Disposition
                let fileName = '';
                if (contentDisp) {
                    const match = contentDisp.match(/filename[^;=\n]*=((['"]).*?\2|[^;\n]*)/);
                    if (match && match[1]) fileName = match[1].replace(/['"]/g, '');
                }
                if (!fileName) {
                    // Fallback: maybe from the download attribute of a link?
                    fileName = 'download_' + Date.now() + '.' + (blob.type.split('/')[1] || 'bin');
                }
                // Send to Android
                BlobDownloadBridge.onBlobDownload(base64Data, mimeType, fileName);
            };
            reader.readAsDataURL(blob);
        })
        .catch(err => console.error('Blob download hook error:', err));
        return true;
    }

    // Override window.open for blob URLs that may be opened programmatically
    const originalOpen = window.open;
    window.open = function(url, target, features) {
        if (typeof url === 'string' && url.startsWith('blob:')) {
            processBlobUrl(url);
            return null; // prevent actual navigation
        }
        return originalOpen.apply(this, arguments);
    };

    // Intercept anchor clicks with download attribute or blob href
    document.addEventListener('click', function(e) {
        const target = e.target.closest('a');
        if (target && target.href && target.href.startsWith('blob:')) {
            // If the link has a download attribute, we use it as the filename hint
            const fileNameHint = target.getAttribute('download') || '';
            e.preventDefault();
            e.stopPropagation();
            fetch(target.href)
            .then(res => res.blob())
            .then(blob => {
                const reader = new FileReader();
                reader.onloadend = function() {
                    const base64 = reader.result.split(',')[1];
                    const mime = blob.type || 'application/octet-stream';
                    BlobDownloadBridge.onBlobDownload(base64, mime, fileNameHint || 'download');
                };
                reader.readAsDataURL(blob);
            })
            .catch(err => console.error(err));
        }
    }, true);
})();
""".trimIndent()
        // The result callback is null, so the script's return value is ignored.
        webView.evaluateJavascript(js, null)
    }

    /**
     * Share and contact links always count as allowed. Otherwise the host must equal the base host
     * or be a subdomain of it. With a base host of "app.test", "m.app.test" passes, but
     * "myapp.test" fails because the suffix check needs the leading dot.
     */
    private fun isUrlAllowed(url: String): Boolean {
        if (url.isBlank()) return false
        if (url.startsWith("tel:") || url.startsWith("mailto:") ||
            url.startsWith("sms:") || url.startsWith("whatsapp://") ||
            url.contains("wa.me") || url.contains("whatsapp.com/send") ||
            url.startsWith("https://www.facebook.com/sharer") ||
            url.startsWith("https://www.instagram.com") ||
            url.startsWith("https://twitter.com/intent") ||
            url.startsWith("https://x.com/intent") ||
            url.startsWith("https://telegram.me/share")) {
            return true
        }
        val targetHost = try {
            url.toUri().host?.lowercase() ?: ""
        } catch (_: Exception) {
            // A URL whose host cannot be parsed makes the whole function return false.
            return false
        }
        val baseHost = try {
            AppConfig.baseUrl.toUri().host?.lowercase() ?: ""
        } catch (_: Exception) {
            ""
        }
        return targetHost == baseHost || targetHost.endsWith(".$baseHost")
    }

    /**
     * The first matching branch wins. Contact and share links come before the connectivity check,
     * so they are handed off even when offline. Allowed hosts are loaded through loadUrl, and the
     * true result stops the WebView's own navigation.
     */
    private fun handleUrl(url: String?, view: WebView?): Boolean {
        if (url == null) return false
        Log.d(TAG, "handleUrl: $url")
        return when {
            url.startsWith("tel:") -> {
                callback.handleTelLink(url); true
            }
            url.startsWith("mailto:") -> {
                callback.handleMailtoLink(url); true
            }
            url.startsWith("sms:") -> {
                callback.handleSmsLink(url); true
            }
            // "wa.me" is matched anywhere in the string, not only as the host.
            url.startsWith("whatsapp://") || url.contains("wa.me") -> {
                callback.handleWhatsAppLink(url); true
            }
            url.contains("whatsapp.com/send") -> {
                callback.handleWhatsAppShareLink(url); true
            }
            url.startsWith("https://www.facebook.com/sharer") -> {
                callback.openFacebookShare(url); true
            }
            url.startsWith("https://www.instagram.com") -> {
                callback.openInstagramShare(url); true
            }
            url.startsWith("https://twitter.com/intent") ||
                    url.startsWith("https://x.com/intent") -> {
                callback.openTwitterShare(url); true
            }
            url.startsWith("https://telegram.me/share") -> {
                callback.openTelegramShare(url); true
            }
            (url.startsWith("http://") || url.startsWith("https://")) &&
                    !callback.isInternetAvailable() -> {
                callback.showNoInternet(); true
            }
            isUrlAllowed(url) -> {
                view?.loadUrl(url); true
            }
            else -> {
                // This branch handles other hosts and unknown schemes by offering a chooser when
                // some app can handle the URL. It still returns true when nothing resolves or
                // starting fails, so the WebView never opens these URLs itself.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, url.toUri()).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    if (intent.resolveActivity(webView.context.packageManager) != null) {
                        val chooser = Intent.createChooser(intent, "Open with")
                        callback.context.startActivity(chooser)
                        return true
                    } else {
                        Log.w(TAG, "No activity found for URL: $url")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Cannot open URL externally", e)
                }
                true
            }
        }
    }
}
