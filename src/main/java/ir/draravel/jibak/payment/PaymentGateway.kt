package ir.draravel.jibak.payment

/**
 * A store's in-app purchase client, as PaymentBridge uses it.
 */
interface PaymentGateway {
    val isAvailable: Boolean
    fun connect()
    fun startPurchase(productId: String, onResult: (PaymentResult) -> Unit)
    fun disconnect()
}
