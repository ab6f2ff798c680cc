/*
 * Hosts a full-screen WebView on AppConfig.baseUrl and exposes native features to the page through
 * AndroidBridge, registered as "AndroidInterface". onCreate registers the activity-result
 * launchers, builds the helper managers, and then either restores saved WebView state or loads the
 * start page. Deep links and pushed URLs go through navigateToUrl, which holds them in
 * pendingDeepLinkUrl until mLoaded is set. Contact picking shares contactCallback across the
 * permission launcher, the picker, and the number dialog, and every outcome answers the page's
 * JavaScript function once. The saved version name, FCM token and contact callback are kept in
 * SharedPreferences or the instance-state Bundle so they survive restarts.
 */
package ir.draravel.jibak

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import com.google.firebase.messaging.FirebaseMessaging

import ir.draravel.jibak.notification.PushNotification
import ir.draravel.jibak.payment.PaymentBridge

class MainActivity : AppCompatActivity(), WebViewCallback {

    private lateinit var mWebView: WebView
    private lateinit var btnTryAgain: Button
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var requestPermissionLauncherForNotifications: ActivityResultLauncher<String>
    /**
     * Set to true only by the first callback passed to WebViewManager; navigateToUrl checks it to
     * decide between loading now and queueing.
     */
    private var mLoaded = false
    /**
     * True for 2000 ms after a back press that the page did not handle; a second press in that
     * window finishes the activity.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * startWebView can run again from the Try Again button, so this flag keeps the bridge from
     * being registered on the same WebView twice.
     */
    private var jsInterfaceAdded = false
    private val baseUrl = AppConfig.baseUrl

    /**
     * Name of the page's JavaScript function that receives the picked phone number; it is written
     * to the instance-state Bundle so a result that arrives after recreation still has a target.
     */
    private var contactCallback: String? = null
    private lateinit var contactPickerLauncher: ActivityResultLauncher<Void?>
    /**
     * Deferred picker launch, run only if the READ_CONTACTS request comes back granted.
     */
    private var pendingContactRequest: (() -> Unit)? = null

    // Managers
    private lateinit var fileChooserManager: FileChooserManager
    private lateinit var smsManager: SmsManager
    private lateinit var shareHelper: ShareHelper

    // View references
    private lateinit var layoutSplash: RelativeLayout
    private lateinit var layoutNoInternet: RelativeLayout

    // Version tracking
    private var lastVersionName: String? = null
    private val prefsName = "app_prefs"
    private val keyLastVersion = "last_version"

    // Pending deep link URL: stored when intent arrives before WebView loads
    private var pendingDeepLinkUrl: String? = null

    // Payment Manager
    private lateinit var paymentBridge: PaymentBridge

    // Push Notification
    private val pushNotification: PushNotification by lazy {
        PushNotification(applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_main)

        // Load last shown version
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        // Read before anything can call saveCurrentVersion, so this is the value stored by the
        // previous session.
        lastVersionName = prefs.getString(keyLastVersion, null)

        // Handle window insets for edge-to-edge display
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.swipe_container)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Pads the container by the system-bar insets so web content is not drawn under the
            // status or navigation bars.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Initialize contact picker launcher
        registerContactPicker()

        // Register permission launchers
        registerPermissionRequest()
        // Launchers are registered before checkNotificationPermission and setupFCM because both
        // launch requestPermissionLauncherForNotifications, and registerForActivityResult has to
        // be called before the activity is started.
        registerNotificationPermissionRequest()

        // Check and request notification permission (uses requestPermissionLauncherForNotifications)
        checkNotificationPermission()

        // Setup FCM (uses requestPermissionLauncherForNotifications)
        setupFCM()

        // Initialize views (no PushNotification here — created lazily when needed)
        mWebView = findViewById(R.id.webview)
        btnTryAgain = findViewById(R.id.btn_try_again)
        layoutSplash = findViewById(R.id.layout_splash)
        layoutNoInternet = findViewById(R.id.layout_no_internet)

        // Initialize Payment Manager
        paymentBridge = PaymentBridge(this, mWebView)
        paymentBridge.connect()

        // Set up managers
        linkHandler = LinkHandler(this)
        fileChooserManager = FileChooserManager(this)
        smsManager = SmsManager(this, mWebView)
        shareHelper = ShareHelper(this, lifecycleScope)

        // Restore pending contact callback (survives activity recreation)
        contactCallback = savedInstanceState?.getString("contactCallback")

        // Try Again button click listener
        btnTryAgain.setOnClickListener { reloadWebView() }

        // Start WebView
        if (savedInstanceState != null) {
            startWebViewWithoutReloading(savedInstanceState)
        } else {
            setupEverything()
        }

        // Handle deep link if app was launched from one
        handleDeepLink(intent)
    }

    private fun setupFCM() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissionLauncherForNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // The token arrives asynchronously. It is stored for getFcmToken and also pushed to the
        // page if window.setFcmToken exists by then.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result
                Log.d("FCM_Token", "Token received")
                // Stored so AndroidBridge.getFcmToken can return it.
                getSharedPreferences("fcm_prefs", MODE_PRIVATE).edit().putString("fcm_token", token).apply()

                // Posting to the WebView queues the evaluateJavascript call on the WebView's
                // thread after any pending view work.
                mWebView.post {
                    mWebView.evaluateJavascript(
                        "window.setFcmToken('$token')",
                        null
                    )
                }
            } else {
                Log.e("FCM_Token", "Failed to get token", task.exception)
            }
        }
    }

    private fun registerNotificationPermissionRequest() {
        requestPermissionLauncherForNotifications =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                if (isGranted) {
                    Log.d("FCM", "Notification permission granted")
                } else {
                    Log.d("FCM", "Notification permission denied")
                }
            }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this new intent rather than the one that
        // first started the activity.
        setIntent(intent)
        handleDeepLink(intent)
    }

    /**
     * Handle browser deep link: jibak://app?openTab=profile&uuid=xxx
     */
    private fun handleDeepLink(intent: Intent?) {
        // Intents without data, and URIs whose scheme is not jibak, are ignored.
        val uri = intent?.data ?: return
        if (uri.scheme != "jibak") return

        when (uri.host) {
            "app" -> {
                val openTab = uri.getQueryParameter("openTab") ?: ""
                val uuid = uri.getQueryParameter("uuid") ?: ""
                val url = "$baseUrl/app?openTab=${Uri.encode(openTab)}&uuid=${Uri.encode(uuid)}"
                navigateToUrl(url)
            }
            else -> {
                // Any other jibak host falls back to the site root.
                navigateToUrl(baseUrl)
            }
        }
    }

    /**
     * Safely navigate to a URL. If WebView is not ready yet, store it for later.
     */
    private fun navigateToUrl(url: String) {
        // The isInitialized check lets this run even before mWebView is assigned; mLoaded ensures
        // the first page load has finished.
        if (::mWebView.isInitialized && mLoaded) {
            mWebView.loadUrl(url)
        } else {
            // Only one URL is kept. A later link arriving before load replaces an earlier one.
            pendingDeepLinkUrl = url
        }
    }

    /**
     * Consume pending deep link URL after WebView finishes loading.
     */
    private fun consumePendingDeepLink() {
        // The field is cleared before loadUrl, so a load callback fired by this navigation cannot
        // load the same URL again.
        pendingDeepLinkUrl?.let { url ->
            pendingDeepLinkUrl = null
            mWebView.loadUrl(url)
        }
    }

    /**
     * Setup WebView on activity recreation (without reloading the page)
     */
    private fun startWebViewWithoutReloading(savedInstanceState: Bundle) {
        // When offline the saved WebView state is not restored; Try Again later runs startWebView,
        // which loads the start page.
        if (!NetworkUtils.isInternetAvailable(this)) {
            showNoInternet()
            return
        }

        mWebView.visibility = View.VISIBLE
        layoutNoInternet.visibility = View.GONE

        // Create WebView manager
        val webViewManager = WebViewManager(
            this,
            mWebView,
            {
                mLoaded = true
                // The splash stays up 2000 ms after the load callback, and the version is recorded
                // only after that, once UI has been presented.
                Handler(Looper.getMainLooper()).postDelayed({
                    layoutSplash.visibility = View.GONE
                    saveCurrentVersion()
                }, 2000)
            },
            { _, _ -> },
            { consumePendingDeepLink() }
        )

        // Setup WebView with restored state
        webViewManager.setup()
        // The bridge is added before restoreState so the restored page is loaded with
        // AndroidInterface already registered.
        attachJavascriptInterfaces()
        mWebView.restoreState(savedInstanceState)
    }

    /**
     * Register contact picker activity result
     */
    private fun registerContactPicker() {
        contactPickerLauncher = registerForActivityResult(
            ActivityResultContracts.PickContact()
        ) { contactUri: Uri? ->
            if (contactUri == null) {
                invokeCallback("")
                contactCallback = null
                return@registerForActivityResult
            }

            val phones = getPhoneNumbersForContact(contactUri)
            // With no numbers the page gets "", with exactly one it gets that number, and with
            // several a dialog chooses, which clears contactCallback itself.
            when {
                phones.isEmpty() -> {
                    invokeCallback("")
                    contactCallback = null
                }
                phones.size == 1 -> {
                    invokeCallback(phones[0])
                    contactCallback = null
                }
                else -> showNumberPickerDialog(phones)
            }
        }
    }

    private fun invokeCallback(number: String) {
        // Does nothing when no callback name is stored, so a second answer after clearing is never
        // sent.
        contactCallback?.let { cb ->
            runOnUiThread { invokeJSCallback(cb, number) }
        }
    }

    /**
     * Show dialog to pick from multiple phone numbers.
     */
    private fun showNumberPickerDialog(numbers: List<String>) {
        // The selected index `which` maps directly into numbers, because the dialog items are
        // built from the same list in the same order.
        AlertDialog.Builder(this)
            .setTitle("انتخاب شماره")
            .setItems(numbers.toTypedArray()) { _, which ->
                invokeCallback(numbers[which])
                contactCallback = null
            }
            .setOnCancelListener {
                invokeCallback("")
                contactCallback = null
            }
            .show()
    }

    /**
     * Get all phone numbers for a contact URI
     */
    private fun getPhoneNumbersForContact(contactUri: Uri): List<String> {
        // Phone rows are matched by CONTACT_ID equal to the last path segment of the picked
        // contact Uri. Null numbers are skipped, duplicates are kept, and any error yields the
        // numbers collected so far.
        val phones = mutableListOf<String>()
        try {
            contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ?",
                arrayOf(contactUri.lastPathSegment),
                null
            )?.use { cursor ->
                val phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                while (cursor.moveToNext()) {
                    cursor.getString(phoneIndex)?.let { phones.add(it) }
                }
            }
        } catch (e: SecurityException) {
            // A SecurityException means contacts could not be read. The user sees a toast, and the
            // empty list makes the caller send "".
            e.printStackTrace()
            runOnUiThread {
                Toast.makeText(this, "دسترسی به مخاطبین داده نشده است", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return phones
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // mWebView.saveState writes the back/forward history into the same Bundle that
        // startWebViewWithoutReloading reads on recreation.
        outState.putString("contactCallback", contactCallback)
        mWebView.saveState(outState)
    }

    /**
     * Safely invoke a JavaScript function with the given phone number
     */
    private fun invokeJSCallback(functionName: String, phoneNumber: String) {
        val escapedName = escapeJsString(functionName)
        val escapedPhone = escapeJsString(phoneNumber)

        // The typeof guard makes the call a no-op if the page no longer defines the function. For
        // example, name onPhone and number 0912 give window['onPhone']('0912').
        val js = "if (typeof window['$escapedName'] === 'function') { window['$escapedName']('$escapedPhone'); }"

        mWebView.post { mWebView.evaluateJavascript(js, null) }
    }

    private fun escapeJsString(value: String): String {
        // Backslashes are replaced first so the backslashes added by later replacements are not
        // doubled again. For example, O'Neil becomes O\'Neil, and "<" becomes \x3C so the output
        // never contains a literal "</script".
        return value
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
            .replace("<", "\\x3C")
    }

    /**
     * Register permission request launcher
     */
    private fun registerPermissionRequest() {
        requestPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                if (isGranted) {
                    // Granted: the stored lambda launches the contact picker.
                    pendingContactRequest?.invoke()
                } else {
                    Toast.makeText(
                        this,
                        "برای دریافت شماره مخاطب، مجوز لازم است",
                        Toast.LENGTH_SHORT
                    ).show()
                    // Denied: the page's callback receives "" right away.
                    invokeCallback("")
                }
                // Cleared in both branches, so a stale lambda is never run by a later grant.
                pendingContactRequest = null
            }
    }

    private fun checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); older versions
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissionLauncherForNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private fun setupEverything() {
        // Fresh start with no saved state; it only delegates to startWebView.
        startWebView()
    }

    private fun startWebView() {
        // When offline, the WebView is left unset up and the no-internet layout is shown until Try
        // Again.
        if (!NetworkUtils.isInternetAvailable(this)) {
            showNoInternet()
            return
        }

        mWebView.visibility = View.VISIBLE
        layoutNoInternet.visibility = View.GONE

        // Create and setup WebView manager
        val webViewManager = WebViewManager(
            this,
            mWebView,
            {
                mLoaded = true
                Handler(Looper.getMainLooper()).postDelayed({
                    layoutSplash.visibility = View.GONE
                    saveCurrentVersion()
                }, 2000)
            },
            { view, url -> view.loadUrl(url) },
            { consumePendingDeepLink() }
        )

        webViewManager.setup()
        attachJavascriptInterfaces()
        // Fresh starts always open the main tab; deep links queued meanwhile are loaded afterwards
        // through consumePendingDeepLink.
        mWebView.loadUrl("$baseUrl/app?openTab=main")
    }

    private fun attachJavascriptInterfaces() {
        if (!jsInterfaceAdded) {
            mWebView.addJavascriptInterface(AndroidBridge(), "AndroidInterface")
            jsInterfaceAdded = true
        }
    }

    /**
     * Persist the current app version name after successfully presenting UI.
     */
    private fun saveCurrentVersion() {
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // A null versionName leaves the stored value unchanged.
            val versionName = packageInfo.versionName ?: return

            // Update SharedPreferences so the web can compare next time
            getSharedPreferences(prefsName, MODE_PRIVATE)
                .edit()
                .putString(keyLastVersion, versionName)
                .apply()
        } catch (_: PackageManager.NameNotFoundException) {
        }
    }

    private fun reloadWebView() {
        // Shows the splash while retrying; startWebView may switch straight back to the
        // no-internet layout if still offline.
        mWebView.visibility = View.GONE
        layoutNoInternet.visibility = View.GONE
        layoutSplash.visibility = View.VISIBLE
        startWebView()
    }

    /**
     * Show no internet layout (implements WebViewCallback)
     */
    override fun showNoInternet() {
        // The splash is hidden as well, so it never covers the retry button.
        mWebView.visibility = View.GONE
        layoutSplash.visibility = View.GONE
        layoutNoInternet.visibility = View.VISIBLE
    }

    /**
     * Check if internet is available (implements WebViewCallback)
     */
    override fun isInternetAvailable(): Boolean {
        return NetworkUtils.isInternetAvailable(this)
    }

    /**
     * Create file chooser Chrome client (implements WebViewCallback)
     */
    override fun createChromeClient(): WebChromeClient {
        return fileChooserManager.createChromeClient()
    }

    /**
     * When OTP page is loaded, request SMS permission to auto-read OTP
     */
    override fun onOtpPageLoaded() {
        // Delegates to SmsManager, which answers through onRequestPermissionsResult below.
        smsManager.requestSmsPermissionIfNeeded()
    }

    /**
     * Provide the activity context (implements WebViewCallback)
     */
    override val context: Context
        get() = this

    // ============= DEEP LINK HANDLERS (implement WebViewCallback) =============

    private lateinit var linkHandler: LinkHandler

    /**
     * Each link override forwards the URL unchanged to LinkHandler.
     */
    override fun handleTelLink(url: String) = linkHandler.handleTelLink(url)
    override fun handleMailtoLink(url: String) = linkHandler.handleMailtoLink(url)
    override fun handleSmsLink(url: String) = linkHandler.handleSmsLink(url)
    override fun handleWhatsAppLink(url: String) = linkHandler.handleWhatsAppLink(url)
    override fun handleWhatsAppShareLink(url: String) = linkHandler.handleWhatsAppShareLink(url)

    // Social Share Deep Links
    override fun openFacebookShare(url: String) = linkHandler.openFacebookShare(url)
    override fun openInstagramShare(url: String) = linkHandler.openInstagramShare(url)
    override fun openTwitterShare(url: String) = linkHandler.openTwitterShare(url)
    override fun openTelegramShare(url: String) = linkHandler.openTelegramShare(url)

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results from the file chooser arrive through this legacy callback and are forwarded for
        // every request code.
        fileChooserManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Routes by request code to the file chooser or the SMS manager. Other codes are ignored.
        if (requestCode == FileChooserManager.PERMISSION_REQUEST) {
            fileChooserManager.onRequestPermissionsResult(requestCode, grantResults)
        } else if (requestCode == SmsManager.SMS_PERMISSION_REQUEST) {
            smsManager.onRequestPermissionsResult(requestCode, grantResults)
        }
    }

    override fun onKeyDown(keyCode: Int, keyEvent: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // evaluateJavascript hands back the JSON form of the result, so only a JavaScript
            // boolean true equals "true"; a page without onBackPressed yields false.
            mWebView.evaluateJavascript("window.onBackPressed ? window.onBackPressed() : false") { result ->
                val isWebAppHandledBack = result == "true"
                runOnUiThread {
                    if (!isWebAppHandledBack) {
                        // A second unhandled back press within the 2000 ms window closes the
                        // activity.
                        if (doubleBackToExitPressedOnce) {
                            finish()
                        } else {
                            doubleBackToExitPressedOnce = true
                            Toast.makeText(this, "برای خروج، لطفاً دوباره روی «بازگشت» کلیک کنید", Toast.LENGTH_SHORT).show()
                            Handler(Looper.getMainLooper()).postDelayed({
                                doubleBackToExitPressedOnce = false
                            }, 2000)
                        }
                    }
                }
            }
            // The key is always consumed at once, because the page's answer arrives
            // asynchronously.
            return true
        }
        return super.onKeyDown(keyCode, keyEvent)
    }

    override fun onDestroy() {
        Log.e("MainActivity", "onDestroy called, contactCallback=$contactCallback")
        // Managers are released before super.onDestroy, while the activity and WebView still
        // exist.
        smsManager.onDestroy()
        fileChooserManager.onDestroy()
        paymentBridge.onDestroy()
        super.onDestroy()
    }

    // ============= JAVASCRIPT INTERFACE CLASS =============
    inner class AndroidBridge {

        @JavascriptInterface
        fun shareText(title: String, text: String, url: String) {
            shareHelper.shareText(title, text, url)
        }

        @JavascriptInterface
        fun shareWithImage(text: String, url: String, imageUrl: String) {
            shareHelper.shareTextAndImage(text, url, imageUrl)
        }

        @JavascriptInterface
        fun shareAppIcon(title: String, text: String, url: String) {
            shareHelper.shareWithAppIcon(title, text, url)
        }

        /**
         * Returns the installed APK version name.
         * Always returns a non-empty string to avoid JS parsing issues.
         */
        @JavascriptInterface
        fun getApkVersion(): String {
            // Never throws to JavaScript. A missing package or a null versionName both yield
            // "unknown".
            return try {
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                packageInfo.versionName ?: "unknown"
            } catch (_: PackageManager.NameNotFoundException) {
                "unknown"
            }
        }

        /**
         * Returns whether changelog should be displayed
         * Compares current APK version with stored last shown version.
         */
        @JavascriptInterface
        fun showChangelog(): Boolean {
            // Returns true only when a version from a previous launch is stored and differs. For
            // example, stored 1.2 and current 1.3 give true, while a first install with nothing
            // stored gives false.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val currentVersion = packageInfo.versionName ?: return false
            return lastVersionName != null && currentVersion != lastVersionName
        }

        /**
         * Returns whether Bazaar payment is available
         */
        @JavascriptInterface
        fun isBazaarPaymentAvailable(): Boolean {
            return paymentBridge.isAvailable()
        }

        /**
         * Starts a Bazaar product purchase
         */
        @JavascriptInterface
        fun startBazaarPurchase(productId: String) {
            paymentBridge.startBazaarPurchase(productId)
        }

        /**
         * Returns the stored FCM registration token
         */
        @JavascriptInterface
        fun getFcmToken(): String {
            val prefs = getSharedPreferences("fcm_prefs", MODE_PRIVATE)
            // Returns "" until the FCM token callback in setupFCM has stored a value.
            return prefs.getString("fcm_token", "") ?: ""
        }

        /**
         * Pick phone number from contacts
         * @param callbackName Name of JavaScript function to call with the phone number
         */
        @JavascriptInterface
        fun pickPhoneNumber(callbackName: String) {
            // The name is stored before the permission check so every result path (denial, cancel,
            // dialog) can answer it. A second call before completion replaces the target.
            contactCallback = callbackName

            val permissionGranted = ContextCompat.checkSelfPermission(
                this@MainActivity,
                Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED

            if (permissionGranted) {
                // PickContact takes no input, hence null.
                contactPickerLauncher.launch(null)
            } else {
                // The launch is deferred until registerPermissionRequest's callback reports a
                // grant.
                pendingContactRequest = { contactPickerLauncher.launch(null) }
                requestPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
            }
        }

        /**
         * Show a local notification (content from web, optional URL to open)
         */
        @JvmOverloads
        @JavascriptInterface
        fun showNotification(title: String, message: String, url: String? = null) {
            // Hops to the main thread; the first call also builds the lazy PushNotification there.
            runOnUiThread {
                pushNotification.show(title, message, url)
            }
        }
    }
}
