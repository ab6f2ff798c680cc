/*
 * Payment gateway that reports itself unavailable and answers every purchase with an Unsupported
 * result.
 */
package ir.draravel.jibak.payment

class UnsupportedPaymentGateway : PaymentGateway {
    override val isAvailable: Boolean = false

    override fun connect() {
        // no-op
    }

    override fun startPurchase(productId: String, onResult: (PaymentResult) -> Unit) {
        // The callback runs synchronously, before startPurchase returns.
        onResult(PaymentResult.Unsupported("Bazaar payments are not enabled for this build."))
    }

    override fun disconnect() {
        // no-op
    }
}
