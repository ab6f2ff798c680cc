/*
 * Pins down the rules behind the jobs with narrow cases: the SMS code pattern, routing and allowed
 * hosts for navigations, download detection, blob naming and fallbacks, file chooser results,
 * contact picking, string escaping for callbacks, the changelog and back rules, and PaymentResult
 * JSON. Most tests launch through AppTest and drive the WebView clients or the bridges directly.
 * saveBlob and chooseFile wrap the asynchronous blob save and the chooser callback so that each
 * case reads as one call.
 */
package ir.draravel.jibak

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Telephony
import android.util.Base64
import android.webkit.ValueCallback

import ir.draravel.jibak.payment.PaymentResult

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

import java.io.File
import java.util.concurrent.TimeUnit

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest : AppTest() {

    @Test
    fun `SmsReceiver takes a six-digit code, standalone or after its keyword, and nothing else`() {
        // One entry per body: the code found, or null when none arrived, so the list lines up with
        // the inputs.
        val codes = mutableListOf<String?>()
        val receiver = SmsReceiver { codes += it }
        // The cases are a code after a label, a code glued to its keyword, a code glued to a
        // keyword in Persian text, runs of five and seven digits, and a five-digit code after a
        // keyword.
        for (body in listOf("Your code: 123456", "OTP654321", "کد112233 برای ورود", "12345 or 1234567", "code 12345")) {
            val before = codes.size
            receiver.onReceive(app, Sms.intent(body))
            if (codes.size == before) codes += null
        }
        // Only the SMS_RECEIVED action counts: this deliver broadcast adds nothing, which is why
        // the list stays at five entries.
        receiver.onReceive(app, Sms.intent("999999").setAction(Telephony.Sms.Intents.SMS_DELIVER_ACTION))
        assertEquals(listOf("123456", "654321", "112233", null, null), codes)
    }

    @Test
    fun `handleUrl opens each contact and share link with its intent, even offline`() {
        launch()
        // Going offline after launch shows that these links bypass the network check.
        Host.setOnline(false)
        val links = mapOf(
            "tel:021" to Intent.ACTION_DIAL, "mailto:a@b.c" to Intent.ACTION_SENDTO, "sms:0912" to Intent.ACTION_SENDTO,
            "whatsapp://send?text=x" to Intent.ACTION_VIEW, "https://wa.me/98912" to Intent.ACTION_VIEW,
            "https://api.whatsapp.com/send?text=x" to Intent.ACTION_VIEW,
            "https://www.facebook.com/sharer/sharer.php?u=x" to Intent.ACTION_VIEW,
            "https://www.instagram.com/p/x" to Intent.ACTION_VIEW, "https://twitter.com/intent/tweet?text=x" to Intent.ACTION_VIEW,
            "https://x.com/intent/post?text=x" to Intent.ACTION_VIEW, "https://telegram.me/share/url?url=x" to Intent.ACTION_VIEW
        )
        for ((link, action) in links) {
            assertTrue(navigate(link))
            val started = nextStarted()!!
            // The link is the assertion message, so a failure names the link that went wrong.
            assertEquals(link, action, started.action)
            assertEquals(link, started.dataString)
        }
        // None of the links brings up the no-internet layout, even offline.
        assertFalse(shows(R.id.layout_no_internet))
    }

    @Test
    fun `isUrlAllowed keeps the host and its subdomains in the WebView and nothing else`() {
        launch()
        // A subdomain of the app's host stays in the WebView.
        assertTrue(navigate("https://m.app.example/a"))
        assertEquals("https://m.app.example/a", web.lastLoadedUrl)
        // A host that only ends with the same letters, a host that only starts with the app's
        // host, and a non-web scheme are all taken over; nothing is loaded, and with no handler
        // registered, nothing is started either.
        for (url in listOf("https://notapp.example/a", "https://app.example.evil.example/", "market://details?id=x")) {
            assertTrue(url, navigate(url))
            assertEquals(url, "https://m.app.example/a", web.lastLoadedUrl)
            assertNull(url, nextStarted())
        }
    }

    @Test
    fun `isDownloadCandidate takes file endings in any case, not with a query, and never blobs`() {
        launch()
        // An upper-case ending still counts as a file, so it is queued instead of loaded.
        assertTrue(navigate("https://app.example/REPORT.PDF"))
        // With a query after the ending, the url is loaded as a page instead.
        assertTrue(navigate("https://app.example/report.pdf?x=1"))
        assertEquals("https://app.example/report.pdf?x=1", web.lastLoadedUrl)
        assertTrue(navigate("blob:https://app.example/1"))
        // Of the three urls, only the first reached DownloadManager; the blob url started no
        // request.
        assertEquals(1, shadowOf(app.getSystemService(DownloadManager::class.java)).requestCount)
    }

    /**
     * The name a/b\r.pdf loses both the slash and the backslash parts, and the mime type is blank.
     */
    private fun saveBlob(base64: String, media: FakeProvider): String {
        blobBridge.onBlobDownload(base64, "", "a/b\\r.pdf")
        val done = Regex("Download (complete|failed)")
        val notifications = app.getSystemService(NotificationManager::class.java)
        // The save ends in either a complete or a failed notification; waiting for either keeps a
        // failure from timing out.
        await { shadowOf(notifications).allNotifications.any { shadowOf(it).contentTitle.toString().matches(done) } }
        // Clearing the notifications keeps the next call's await from seeing this one.
        notifications.cancelAll()
        // Returns the display name of the last row, or empty when nothing was inserted.
        return media.rows.lastOrNull()?.getAsString(MediaStore.Downloads.DISPLAY_NAME).orEmpty()
    }

    @Test
    fun `BlobDownloadInterface numbers a taken name, falls back to the time, and types a blank mime`() {
        val media = Robolectric.setupContentProvider(FakeProvider::class.java, MediaStore.AUTHORITY)
        launch()
        val data = Base64.encodeToString(byteArrayOf(1), Base64.DEFAULT)
        // Every name without "_(" counts as taken, so r.pdf is taken and the first numbered name,
        // r_(1).pdf, is free.
        media.existing = { !it!!.contains("_(") }
        assertTrue(saveBlob(data, media).matches(Regex("\\d+_r_\\(1\\)\\.pdf")))
        // A blank mime type is stored as application/octet-stream.
        assertEquals("application/octet-stream", media.rows.last().getAsString(MediaStore.Downloads.MIME_TYPE))
        // When every numbered name is taken, digits replace the number, giving a name such as
        // digits_r_digits.pdf.
        media.existing = { true }
        assertTrue(saveBlob(data, media).matches(Regex("\\d+_r_\\d+\\.pdf")))
    }

    @Test
    fun `BlobDownloadInterface reports bad base64 by toast and notification`() {
        val media = Robolectric.setupContentProvider(FakeProvider::class.java, MediaStore.AUTHORITY)
        launch()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The @ signs are not base64, so decoding fails before anything is inserted.
        blobBridge.onBlobDownload("@@not base64@@", "text/plain", "r.pdf")
        await { notifications.allNotifications.any { shadowOf(it).contentTitle == "Download failed" } }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download error: "))
        // Only the failure notification is shown.
        assertEquals(1, notifications.size())
        assertTrue(media.rows.isEmpty())
    }

    @Test
    fun `BlobDownloadInterface writes Downloads itself when MediaStore fails and opens it through the FileProvider`() {
        Robolectric.setupContentProvider(FakeProvider::class.java, MediaStore.AUTHORITY)
        // The media provider's file for its first row is a folder, so it cannot take the bytes.
        File(app.cacheDir, "provider-0").mkdirs()
        // Public folders lie in the external storage, as on a device.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // The fallback writes into the public Download folder and opens it through the
        // FileProvider with the blob's mime type.
        launch()
        blobBridge.onBlobDownload(Base64.encodeToString("hi".toByteArray(), Base64.DEFAULT), "text/plain", "r.txt")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        await { notifications.allNotifications.any { shadowOf(it).contentTitle == "Download complete" } }
        // The single notification's intent is how the saved file is opened.
        val open = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals("ir.draravel.jibak.fileprovider", open.data!!.authority)
        assertEquals("text/plain", open.type)
        assertEquals("hi", app.contentResolver.openInputStream(open.data!!)!!.reader().readText())
    }

    private fun chooseFile(): () -> Array<Uri>? {
        // The value starts as an empty array, not null, so a null afterwards proves that the
        // callback ran with null.
        var chosen: Array<Uri>? = arrayOf()
        web.webChromeClient.onShowFileChooser(webView, ValueCallback { chosen = it }, null)
        // The captured var is read through a lambda, because the callback may fire after this
        // function returns.
        return { chosen }
    }

    @Test
    fun `FileChooserManager returns the photo with no or an empty result, several files, null on cancel`() {
        launch()
        var chosen = chooseFile()
        // This answers the camera and media dialog; later choosers reuse the grant and open at
        // once.
        answerPermissions(true)
        // Both a null result and an empty Intent carry no uri, and each returns the photo that the
        // capture intent was told to write.
        for (result in listOf(null, Intent())) {
            if (result != null) chosen = chooseFile()
            val request = nextForResult(activity)
            val photo = request.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                .getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            // The photo's uri comes from the app's FileProvider and is set as EXTRA_OUTPUT of the
            // capture intent.
            assertEquals("ir.draravel.jibak.fileprovider", photo.authority)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
            assertEquals(listOf(photo), chosen()!!.toList())
        }

        chosen = chooseFile()
        val request = nextForResult(activity)
        val files = ClipData.newRawUri("", Uri.parse("content://d/1")).apply { addItem(ClipData.Item(Uri.parse("content://d/2"))) }
        // A ClipData with two uris returns both, in order.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = files })
        assertEquals(listOf("content://d/1", "content://d/2"), chosen()!!.map { it.toString() })

        chosen = chooseFile()
        // A cancel hands the page null.
        shadowOf(activity).receiveResult(nextForResult(activity).intent, Activity.RESULT_CANCELED, null)
        assertNull(chosen())
    }

    @Test
    fun `FileChooserManager answers null with a toast when permissions are refused`() {
        launch()
        val chosen = chooseFile()
        // Refusing the permissions answers the callback with null at once, without opening a
        // chooser.
        answerPermissions(false)
        assertNull(chosen())
        assertEquals("Permissions required to capture or select media", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `pickPhoneNumber offers a choice among several numbers and answers empty on cancel or refusal`() {
        val contacts = Robolectric.setupContentProvider(FakeProvider::class.java, ContactsContract.AUTHORITY)
        // Two numbers for contact 5 make the app ask which one to use.
        contacts.insert(ContactsContract.Data.CONTENT_URI, Contacts.phone(5, "0911"))
        contacts.insert(ContactsContract.Data.CONTENT_URI, Contacts.phone(5, "0922"))
        launch()
        bridge.pickPhoneNumber("cb")
        answerPermissions(true)
        Contacts.pick(activity, 5)
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        // Item 1 is the second number inserted.
        shadowOf(dialog).clickOnItem(1)
        ShadowLooper.idleMainLooper()
        assertEquals("if (typeof window['cb'] === 'function') { window['cb']('0922'); }", web.lastEvaluatedJavascript)

        bridge.pickPhoneNumber("cancelled")
        // A cancelled picker still calls the callback, with an empty string.
        Contacts.pick(activity, null)
        assertTrue(web.lastEvaluatedJavascript.endsWith("window['cancelled'](''); }"))

        // Revoking the earlier grant makes the next pick ask again, and the refusal answers with
        // an empty string.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS)
        bridge.pickPhoneNumber("refused")
        answerPermissions(false)
        assertTrue(web.lastEvaluatedJavascript.endsWith("window['refused'](''); }"))
    }

    @Test
    fun `escapeJsString keeps a callback name inside its string literal`() {
        launch()
        // Each piece of the name tests one escape: quotes, a backslash, a newline, the closing
        // script tag and U+2028.
        bridge.pickPhoneNumber("a'b\"c\\d\ne</script>\u2028")
        answerPermissions(true)
        Contacts.pick(activity, null)
        val name = """a\'b\"c\\d\ne\x3C/script>\u2028"""
        assertEquals("if (typeof window['$name'] === 'function') { window['$name'](''); }", web.lastEvaluatedJavascript)
    }

    @Test
    fun `showChangelog is false on a first install and for the same version`() {
        launch()
        // On a first install no earlier version is stored, so no changelog is shown.
        assertFalse(bridge.showChangelog())
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("last_version", "1.3.1").commit()
        // The stored version equals the running one, so a relaunch shows no changelog either.
        controller = Host.launch()
        assertFalse(bridge.showChangelog())
    }

    @Test
    fun `back exits only within 2000 ms of the first press`() {
        launch()
        pressBack("null")
        // Once 2000 ms have passed, the next press counts as a new first press.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        pressBack("null")
        assertFalse(activity.isFinishing)
    }

    @Test
    fun `PaymentResult toJson writes each kind's fields and leaves blank ones out`() {
        assertEquals(
            """{"status":"success","productId":"p","purchaseToken":"t","consumed":true,"message":"ok"}""",
            PaymentResult.Success("p", "t", true, payload = " ", message = "ok").toJson().toString()
        )
        // A blank message for a cancel is written as Purchase canceled.
        assertEquals("""{"status":"canceled","message":"Purchase canceled"}""", PaymentResult.Canceled("").toJson().toString())
        assertEquals(
            """{"status":"error","code":"c","message":"m","productId":"p"}""",
            PaymentResult.Error("c", "m", "p").toJson().toString()
        )
        assertEquals(
            """{"status":"unsupported","message":"Bazaar payments are available only in the cafebazaar build."}""",
            PaymentResult.Unsupported().toJson().toString()
        )
    }
}
