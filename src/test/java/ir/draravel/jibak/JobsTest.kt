/*
 * Drives MainActivity end to end under Robolectric, with one test per user-visible job: start and
 * splash, the offline screen, deep links, link routing, downloads, the file chooser, SMS codes,
 * sharing, version and changelog, payment, the push token, contacts, notifications, back and
 * recreation. Each test launches through AppTest, which turns the network on and answers the
 * start-up notification dialog. It then acts as the page, the user or Android would, through
 * navigations, bridge calls, activity results and broadcasts. Assertions read the WebView shadow,
 * started intents, toasts, notifications and fake providers, and Sms and Contacts build the system
 * inputs that Robolectric does not make.
 */
package ir.draravel.jibak

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Telephony
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback

import com.sun.net.httpserver.HttpServer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

/** One test for each job in JOBS.md, through the app as Android starts and joins it. */
class JobsTest : AppTest() {
    /**
     * The first page that every launch loads, with or without a link; several tests compare
     * lastLoadedUrl against it.
     */
    private val main = "https://app.example/app?openTab=main"

    @Test
    fun `1 start shows the splash, loads the app and hides the splash 2000 ms after a page`() {
        launch()
        assertTrue(shows(R.id.layout_splash))
        assertEquals(main, web.lastLoadedUrl)
        // Pages are finished first because the splash delay is counted from a finished page.
        Host.finishPages(webView)
        // After 1999 ms the splash is still up and one more millisecond hides it, which pins the
        // delay at exactly 2000 ms.
        ShadowLooper.idleMainLooper(1999, TimeUnit.MILLISECONDS)
        assertTrue(shows(R.id.layout_splash))
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertFalse(shows(R.id.layout_splash))
        // Start records the running version under last_version, and test 10 gets the same value
        // from getApkVersion.
        val prefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        assertEquals("1.3.1", prefs.getString("last_version", null))
    }

    @Test
    fun `2 offline start shows no internet and Try again loads once online`() {
        // The network must be off before launch, because the check at start decides between
        // loading and the no-internet layout.
        Host.setOnline(false)
        launch()
        assertTrue(shows(R.id.layout_no_internet))
        assertFalse(shows(R.id.webview))
        Host.setOnline(true)
        // Try again checks the network anew, so the test turns it on first; the click then loads
        // the main page and swaps the layouts back.
        activity.findViewById<android.widget.Button>(R.id.btn_try_again).performClick()
        assertEquals(main, web.lastLoadedUrl)
        assertTrue(shows(R.id.webview))
        assertFalse(shows(R.id.layout_no_internet))
    }

    @Test
    fun `3 deep link loads after the first page, encoded, and a new link of another host loads the base`() {
        launch("jibak://app?openTab=p%26x&uuid=42")
        // The link is not loaded at once: the main page comes first and the link waits until a
        // page has finished.
        assertEquals(main, web.lastLoadedUrl)
        Host.finishPages(webView)
        assertEquals("https://app.example/app?openTab=p%26x&uuid=42", web.lastLoadedUrl)
        // A new intent reaches the running activity; its host is not app, so only the base url is
        // loaded.
        controller.newIntent(Host.intent("jibak://other"))
        assertEquals("https://app.example", web.lastLoadedUrl)
    }

    @Test
    fun `4 links go to their app, the same host to the WebView, others to the chooser, offline to no internet`() {
        launch()
        // navigate returns true when the app takes the navigation itself; for tel: it starts the
        // dialer with the link as data.
        assertTrue(navigate("tel:+98912"))
        nextStarted()!!.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:+98912", it.dataString) }
        // A url of the app's own host is also taken over, but it is loaded into the same WebView.
        assertTrue(navigate("https://app.example/profile"))
        assertEquals("https://app.example/profile", web.lastLoadedUrl)
        val other = Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/"))
        // Robolectric resolves no activity for a VIEW intent unless one is registered; with a
        // handler present, the link goes out through a chooser that wraps the original VIEW
        // intent.
        shadowOf(app.packageManager).addResolveInfoForIntent(other, android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        assertTrue(navigate("https://other.example/"))
        nextStarted()!!.let {
            assertEquals(Intent.ACTION_CHOOSER, it.action)
            assertEquals("https://other.example/", it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.dataString)
        }
        // When offline, a same-host navigation shows the no-internet layout instead of loading.
        Host.setOnline(false)
        assertTrue(navigate("https://app.example/next"))
        assertTrue(shows(R.id.layout_no_internet))
    }

    @Test
    fun `5 a file link is handed to DownloadManager into Downloads with the session cookie`() {
        launch()
        // The cookie is set after launch for the app's host, so DownloadManager must receive it
        // from the cookie store.
        CookieManager.getInstance().setCookie("https://app.example", "session=abc")
        assertTrue(navigate("https://app.example/files/report.pdf"))
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        // A url ending in a file type is not loaded; exactly one request is queued, with the mime
        // type derived from .pdf and the file's own name inside Download.
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals("https://app.example/files/report.pdf", request.uri.toString())
        assertEquals("application/pdf", request.mimeType)
        assertTrue(request.destination.toString().endsWith("Download/report.pdf"))
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second.contains("session=abc") })
    }

    @Test
    fun `6 a blob is decoded and saved in Downloads with toasts and notifications`() {
        // The fake provider is registered under the media authority before launch, so the app's
        // inserts, queries and file writes reach it.
        val media = Robolectric.setupContentProvider(FakeProvider::class.java, MediaStore.AUTHORITY)
        launch()
        // The payload is "hello" in base64, and the folder part of dir/note.txt is dropped from
        // the saved name.
        blobBridge.onBlobDownload(Base64.encodeToString("hello".toByteArray(), Base64.DEFAULT), "text/plain", "dir/note.txt")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Saving runs off the main thread, so the test waits for the completion notification
        // instead of asserting at once.
        await { notifications.allNotifications.any { shadowOf(it).contentTitle == "Download complete" } }
        val row = media.rows.single()
        val name = row.getAsString(MediaStore.Downloads.DISPLAY_NAME)
        assertTrue(name, name.matches(Regex("\\d+_note.txt")))
        assertTrue(ShadowToast.showedToast("Saving $name..."))
        assertTrue(ShadowToast.showedToast("Downloaded: $name"))
        assertEquals("Download", row.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        // IS_PENDING back at 0 shows that the row was updated after the bytes were written.
        assertEquals(0, row.getAsInteger(MediaStore.Downloads.IS_PENDING))
        assertEquals("hello", media.file(Uri.parse("content://media/0")).readText())
        // Once the download is done, a single notification remains.
        assertEquals(1, notifications.size())
    }

    @Test
    fun `7 the file chooser asks permissions, offers camera, gallery and documents, and returns the choice`() {
        launch()
        var chosen: Array<Uri>? = null
        // The chooser receives no params; the app asks for the camera and image-reading
        // permissions in this order before opening anything.
        web.webChromeClient.onShowFileChooser(webView, ValueCallback { chosen = it }, null)
        val asked = asked()
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES), asked)
        answerPermissions(true)
        // After the grant, one activity is started for a result: a chooser whose main intent
        // captures a photo, with picking images and getting content as extra intents, in that
        // order.
        val request = nextForResult(activity).intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        val others = request.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.map { it.action }
        assertEquals(listOf(MediaStore.ACTION_PICK_IMAGES, Intent.ACTION_GET_CONTENT), others)
        val file = Uri.parse("content://docs/1")
        // A result whose data is one uri hands exactly that uri to the page's callback.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), chosen!!.toList())
    }

    @Test
    fun `8 an OTP page asks for SMS and a code in an incoming SMS goes to the page`() {
        launch()
        // Finishing the OTP page is what triggers the request for the SMS permissions.
        web.webViewClient.onPageFinished(webView, "https://app.example/auth/otp")
        assertEquals(
            listOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS),
            asked()
        )
        answerPermissions(true)
        // Robolectric sends the broadcast as the app itself, so the app is given the permission
        // that SMS broadcasts are sent with.
        grant(Manifest.permission.BROADCAST_SMS)
        // The body has 19 characters; the six digits are taken out and handed to the page through
        // window.__setOtpCode.
        app.sendBroadcast(Sms.intent("Your code is 482913"))
        ShadowLooper.idleMainLooper()
        assertTrue(web.lastEvaluatedJavascript.contains("window.__setOtpCode('482913')"))
    }

    @Test
    fun `9 share opens a chooser with the text, the downloaded image, or the app icon`() {
        launch()
        // shareText joins the message and the url with a newline, and the title is left out of
        // EXTRA_TEXT.
        bridge.shareText("T", "Hi", "https://app.example/p")
        assertEquals("Hi\nhttps://app.example/p", shared(nextStarted()).getStringExtra(Intent.EXTRA_TEXT))

        // Port 0 lets the system pick a free port, which is read back from server.address; /a.png
        // answers with three bytes.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/a.png") { it.sendResponseHeaders(200, 3); it.responseBody.use { out -> out.write(byteArrayOf(1, 2, 3)) } }
        server.start()
        try {
            // The image is fetched on another thread, so await polls until the chooser has been
            // started.
            bridge.shareWithImage("Hi", "u", "http://127.0.0.1:${server.address.port}/a.png")
            var started: Intent? = null
            await { nextStarted().also { started = it } != null }
            val stream = shared(started).getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            // The fetched bytes are served back through the app's FileProvider, and reading the
            // uri returns the same three bytes.
            assertEquals("ir.draravel.jibak.fileprovider", stream.authority)
            assertEquals(listOf<Byte>(1, 2, 3), app.contentResolver.openInputStream(stream)!!.readBytes().toList())
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0)
        }

        // The launcher icon is shared as an android.resource uri of its resource id, with no
        // download.
        bridge.shareAppIcon("T", "Hi", "u")
        val icon = shared(nextStarted()).getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        assertEquals("android.resource://ir.draravel.jibak/${R.mipmap.ic_launcher}", icon.toString())
    }

    /**
     * Every share goes through a chooser; this asserts that and returns the wrapped share intent.
     */
    private fun shared(chooser: Intent?): Intent {
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test
    fun `10 the version name, and the changelog only after an earlier version`() {
        // commit writes synchronously, so the earlier version is stored before launch reads it;
        // 1.2.0 differs from the running 1.3.1, so the changelog is due.
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("last_version", "1.2.0").commit()
        launch()
        assertEquals("1.3.1", bridge.getApkVersion())
        assertTrue(bridge.showChangelog())
    }

    @Test
    fun `11 Bazaar is unavailable and a purchase hands the page its JSON result`() {
        launch()
        // This build reports store payments as unavailable.
        assertFalse(bridge.isBazaarPaymentAvailable())
        // The result is posted with runOnUiThread, so the looper is idled before the script is
        // read; its message differs from the default of PaymentResult.Unsupported that RulesTest
        // pins.
        bridge.startBazaarPurchase("coins_100")
        ShadowLooper.idleMainLooper()
        val json = """{"status":"unsupported","message":"Bazaar payments are not enabled for this build."}"""
        assertTrue(web.lastEvaluatedJavascript, web.lastEvaluatedJavascript.contains("window.onBazaarPurchaseResult($json)"))
    }

    @Test
    fun `12 the push token goes to the page and is stored for getFcmToken`() {
        launch()
        // The token handed to the page at start is the one getFcmToken returns; only its presence
        // is checked.
        val token = bridge.getFcmToken()
        assertTrue(token.isNotEmpty())
        assertEquals("window.setFcmToken('$token')", web.lastEvaluatedJavascript)
    }

    @Test
    fun `13 a picked contact's number goes to the named callback`() {
        val contacts = Robolectric.setupContentProvider(FakeProvider::class.java, ContactsContract.AUTHORITY)
        // A phone row for contact 7, which the lookup finds through the fake provider's "<column>
        // = ?" query.
        contacts.insert(ContactsContract.Data.CONTENT_URI, Contacts.phone(7, "09121234567"))
        launch()
        bridge.pickPhoneNumber("onPhone")
        // Picking asks for READ_CONTACTS alone, and the picker opens only after the grant.
        assertEquals(Manifest.permission.READ_CONTACTS, asked().single())
        answerPermissions(true)
        Contacts.pick(activity, 7)
        // The number goes to the named global, guarded by a typeof check so that a missing
        // callback raises no error in the page.
        assertEquals("if (typeof window['onPhone'] === 'function') { window['onPhone']('09121234567'); }", web.lastEvaluatedJavascript)
    }

    @Test
    fun `14 a local notification shows its text and opens its url or the app`() {
        launch()
        // The first notification carries a deep link as its url.
        bridge.showNotification("Hi", "Body", "jibak://app?openTab=profile")
        // The page calls it with title and message alone; the WebView finds the method by name, count and annotation.
        val twoArguments = bridge.javaClass.getMethod("showNotification", String::class.java, String::class.java)
        assertNotNull(twoArguments.getAnnotation(JavascriptInterface::class.java))
        twoArguments.invoke(bridge, "A", "B")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Both notifications are shown side by side, and the linked one's intent carries the url
        // as its data.
        val link = notifications.single { shadowOf(it).contentTitle == "Hi" }
        assertEquals("Body", shadowOf(link).contentText)
        assertEquals("jibak://app?openTab=profile", shadowOf(link.contentIntent).savedIntent.dataString)
        val plain = notifications.single { shadowOf(it).contentTitle == "A" }
        // Without a url, the intent points at MainActivity by its component.
        assertEquals(MainActivity::class.java.name, shadowOf(plain.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun `15 back asks the page first, then a second press closes the app`() {
        launch()
        // "true" means the page handled back, so nothing else happens.
        pressBack("true")
        assertFalse(activity.isFinishing)
        assertEquals(0, ShadowToast.shownToastCount())
        // "null" is not handled: the first such press shows a toast and keeps the app open.
        pressBack("null")
        assertFalse(activity.isFinishing)
        assertEquals(1, ShadowToast.shownToastCount())
        // A second unhandled press inside the window finishes the activity.
        pressBack("false")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `16 recreation keeps the page and a pending contact callback without reloading`() {
        val contacts = Robolectric.setupContentProvider(FakeProvider::class.java, ContactsContract.AUTHORITY)
        contacts.insert(ContactsContract.Data.CONTENT_URI, Contacts.phone(3, "021555"))
        // Granting READ_CONTACTS ahead skips the dialog, so the picker opens straight from
        // pickPhoneNumber.
        grant(Manifest.permission.READ_CONTACTS)
        launch()
        Host.finishPages(webView)
        navigate("https://app.example/profile")
        Host.finishPages(webView)
        bridge.pickPhoneNumber("cb")
        // After recreation, profile is still both the last loaded and the current url, so main was
        // not loaded again.
        controller.recreate()
        assertEquals("https://app.example/profile", web.lastLoadedUrl)
        assertEquals("https://app.example/profile", webView.url)
        // The callback name stored before recreation still receives the answer after it.
        Contacts.pick(activity, 3)
        assertEquals("if (typeof window['cb'] === 'function') { window['cb']('021555'); }", web.lastEvaluatedJavascript)
    }

    @Test
    fun `17 start asks for POST_NOTIFICATIONS`() {
        // Host.launch, unlike launch(), leaves the start dialog open, so the test can check what
        // it asks and deny it.
        controller = Host.launch()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked().single())
        answerPermissions(false)
        // A refusal shows no toast.
        assertEquals(0, ShadowToast.shownToastCount())
    }
}

/** An incoming SMS as Android broadcasts it: one SMS-DELIVER PDU in UCS-2. */
object Sms {
    /**
     * Builds one PDU from a fixed header, one length byte counting the text's octets, and the body
     * in big-endian UTF-16. For example, 19 characters give 38 octets. Bodies over 127 characters
     * need more than the one byte holds.
     */
    fun intent(body: String): Intent {
        val text = body.toByteArray(Charsets.UTF_16BE)
        val header = byteArrayOf(0, 4, 4, 0x81.toByte(), 0x21, 0x43, 0, 8, 0x62, 0x21, 0x71, 0x21, 0x43, 0x65, 0)
        // The PDUs and their format travel as extras, as in the SMS_RECEIVED broadcast.
        return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(header + text.size.toByte() + text))
            .putExtra("format", "3gpp")
    }
}

/** The contacts provider's rows and picker, which Android provides. */
object Contacts {
    /**
     * Values that the fake provider stores as one phone row; CONTACT_ID is the column that the
     * app's lookup selects on.
     */
    fun phone(contactId: Long, number: String) = android.content.ContentValues().apply {
        put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, contactId.toString())
        put(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
    }

    /** Answers the open contact picker with a contact, or cancels it. */
    fun pick(activity: MainActivity, contactId: Long?) {
        // The picker is the next activity started for a result, skipping any permission dialogs.
        val picker = nextForResult(activity)
        // A picked contact comes back as the contacts uri ending in its id; null answers
        // RESULT_CANCELED with no data.
        val data = contactId?.let { Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "$it")) }
        shadowOf(activity).receiveResult(picker.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        // Idling lets the app's query and its JavaScript callback run before the caller asserts.
        ShadowLooper.idleMainLooper()
    }
}
