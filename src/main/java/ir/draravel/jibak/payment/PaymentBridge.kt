package ir.draravel.jibak.payment

import android.app.Activity
import android.webkit.WebView

/**
 * Joins the page's Bazaar calls to the payment gateway of this build. The direct channel
 * (BuildConfig.CHANNEL "direct") has no Bazaar client, so its gateway is UnsupportedPaymentGateway.
 */
class PaymentBridge(
    private val activity: Activity,
    private val webView: WebView
) {
    private val gateway: PaymentGateway = UnsupportedPaymentGateway()

    fun connect() = gateway.connect()

    fun isAvailable(): Boolean = gateway.isAvailable

    /**
     * The result goes back as a JSON object to window.onBazaarPurchaseResult, when the page has it.
     */
    fun startBazaarPurchase(productId: String) {
        gateway.startPurchase(productId) { result ->
            val json = result.toJson().toString()
            activity.runOnUiThread {
                webView.evaluateJavascript(
                    "if (window.onBazaarPurchaseResult) { window.onBazaarPurchaseResult($json); }",
                    null
                )
            }
        }
    }

    fun onDestroy() = gateway.disconnect()
}
