/*
 * Wires SMS one-time-code auto-fill into a WebView. It asks for RECEIVE_SMS and READ_SMS, and once
 * RECEIVE_SMS is held it registers an SmsReceiver whose codes are pushed into the page through
 * JavaScript. The host activity must forward permission results to onRequestPermissionsResult,
 * which only claims request code 300, and must call onDestroy to unregister the receiver. The
 * receiver reference is the state shared between setup and teardown.
 */
package ir.draravel.jibak

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Telephony
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class SmsManager(
    private val activity: Activity,
    private val webView: WebView
) {

    private var smsReceiver: SmsReceiver? = null

    /**
     * Asks only for permissions not yet granted. If both are already held, it registers the
     * receiver straight away; otherwise registration waits for the permission result.
     */
    fun requestSmsPermissionIfNeeded() {
        val permissionsNeeded = mutableListOf<String>()

        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.RECEIVE_SMS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionsNeeded.add(Manifest.permission.RECEIVE_SMS)
        }

        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_SMS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionsNeeded.add(Manifest.permission.READ_SMS)
        }

        if (permissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                activity,
                permissionsNeeded.toTypedArray(),
                SMS_PERMISSION_REQUEST
            )
        } else {
            setupSmsReceiver()
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        if (requestCode == SMS_PERMISSION_REQUEST) {
            // An empty result array, as when the dialog is dismissed, still passes all(), but
            // setupSmsReceiver then rechecks RECEIVE_SMS and returns without registering.
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                setupSmsReceiver()
            } else {
                Toast.makeText(
                    activity,
                    "SMS permission needed for auto‑fill",
                    Toast.LENGTH_LONG
                ).show()
            }
            return true
        }
        return false
    }

    private fun setupSmsReceiver() {
        if (!hasReceiveSmsPermission()) return
        // The callback posts to the UI thread because the WebView must be driven from that thread.
        smsReceiver = SmsReceiver { code ->
            activity.runOnUiThread {
                autoFillCode(code)
            }
        }
        val filter = IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The BROADCAST_SMS argument accepts the broadcast only from senders holding that
            // permission. From API 33 the receiver is also flagged exported so the broadcast from
            // outside the app can reach it.
            activity.registerReceiver(
                smsReceiver,
                filter,
                Manifest.permission.BROADCAST_SMS,
                null,
                Context.RECEIVER_EXPORTED
            )
        } else {
            @Suppress("DEPRECATION")
            activity.registerReceiver(smsReceiver, filter, Manifest.permission.BROADCAST_SMS, null)
        }
        Log.d(TAG, "SMS receiver registered")
    }

    private fun hasReceiveSmsPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.RECEIVE_SMS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Calls the page's window.__setOtpCode hook with the code as a single-quoted string; the
     * logged result shows whether the hook existed.
     */
    private fun autoFillCode(code: String) {
        val js = """
        (function() {
            if (window.__setOtpCode) {
                window.__setOtpCode('$code');
                return 'OTP set successfully';
            }
            return '__setOtpCode not found';
        })();
    """.trimIndent()
        webView.evaluateJavascript(js) { result ->
            Log.d(TAG, "Auto‑fill result: $result")
        }
    }

    fun onDestroy() {
        try {
            // Unregistering is wrapped because it throws if the receiver is not registered. When
            // no receiver was ever set up, nothing happens.
            smsReceiver?.let { activity.unregisterReceiver(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Unregister receiver error", e)
        }
    }

    companion object {
        private const val TAG = "SmsManager"
        const val SMS_PERMISSION_REQUEST = 300
    }
}
