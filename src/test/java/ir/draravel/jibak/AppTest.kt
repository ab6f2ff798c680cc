package ir.draravel.jibak

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.core.content.FileProvider

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLooper

import java.io.File

/** MainActivity launched as Android launches it, online, with what the tests look at. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val webView: WebView get() = activity.findViewById(R.id.webview)
    val web get() = shadowOf(webView)
    val bridge get() = web.getJavascriptInterface("AndroidInterface") as MainActivity.AndroidBridge
    val blobBridge get() = web.getJavascriptInterface("BlobDownloadBridge") as BlobDownloadInterface
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun online() {
        Host.setOnline(true)
        // FileProvider keeps each authority's roots in a static cache, but every test has new folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /** Launches the app, and the user allows the notifications that it asks for at start. */
    fun launch(link: String? = null) {
        controller = Host.launch(Host.intent(link))
        answerPermissions(true)
    }

    fun shows(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** Answers the permission dialog that the app opened as the user would, through the result Android sends. */
    fun answerPermissions(granted: Boolean) {
        val dialog = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
        val names = dialog.intent.getStringArrayExtra(PERMISSION_NAMES)!!
        if (granted) grant(*names)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent().putExtra(PERMISSION_NAMES, names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result })
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", dialog.requestCode, Activity.RESULT_OK, data)
        ShadowLooper.idleMainLooper()
    }

    /** The permissions of the dialog that the app opened last. */
    fun asked(): List<String> = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()

    /** BACK, with the page's answer to window.onBackPressed. */
    fun pressBack(pageAnswer: String) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals("window.onBackPressed ? window.onBackPressed() : false", web.lastEvaluatedJavascript)
        web.lastEvaluatedJavascriptCallback.onReceiveValue(pageAnswer)
        ShadowLooper.idleMainLooper()
    }

    /** A navigation in the page, as the WebView hands it to its client. */
    fun navigate(url: String): Boolean = web.webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    /** The next activity the app started, past the permission dialogs. */
    fun nextStarted(): Intent? = generateSequence { shadowOf(activity).nextStartedActivity }
        .firstOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }

    /** Runs the main looper until the work of other threads has come back to it. */
    fun await(done: () -> Boolean) {
        repeat(500) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(10)
        }
        error("timed out")
    }
}

const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"

/** The next activity the app started for a result, past the permission dialogs. */
fun nextForResult(activity: Activity): ShadowActivity.IntentForResult = generateSequence { shadowOf(activity).nextStartedActivityForResult }
    .first { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS }

/** Android's media or contacts provider, which Robolectric lacks: rows in memory, files on disk. */
class FakeProvider : ContentProvider() {
    val rows = mutableListOf<ContentValues>()
    /** Values that a selection finds a row for, beside the rows inserted. */
    var existing: (String?) -> Boolean = { false }

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows += ContentValues(values)
        return ContentUris.withAppendedId(uri, rows.size - 1L)
    }

    /** Answers "<column> = ?" selections. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply {
            val column = selection?.substringBefore("=")?.trim()
            rows.filter { column == null || it.getAsString(column) == args?.get(0) }
                .forEach { row -> addRow(projection!!.map { row.get(it) }) }
            if (existing(args?.get(0))) addRow(arrayOfNulls<Any>(projection!!.size))
        }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        rows[ContentUris.parseId(uri).toInt()].putAll(values)
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null

    fun file(uri: Uri) = File(context!!.cacheDir, "provider-" + ContentUris.parseId(uri))

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
}
