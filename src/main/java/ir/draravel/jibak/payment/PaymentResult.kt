/*
 * Represents the outcome of a purchase as one of four closed variants: success, cancellation,
 * error or unsupported. Each variant can turn itself into a JSON object. The base toJson writes
 * the status key, and every subclass starts from super.toJson() and then adds its own fields.
 * Optional strings are left out of the JSON when they are null or blank.
 */
package ir.draravel.jibak.payment

import org.json.JSONObject

sealed class PaymentResult {
    abstract val status: String

    /**
     * Subclasses build on the object returned here, so every variant's JSON carries a status key
     * taken from that subclass's own status value.
     */
    open fun toJson(): JSONObject = JSONObject().apply {
        put("status", status)
    }

    data class Success(
        val productId: String,
        val purchaseToken: String,
        val consumed: Boolean,
        val payload: String? = null,
        val message: String? = null
    ) : PaymentResult() {
        override val status: String = "success"

        override fun toJson(): JSONObject = super.toJson().apply {
            put("productId", productId)
            put("purchaseToken", purchaseToken)
            put("consumed", consumed)
            // Null, empty and whitespace-only values are dropped rather than written as empty
            // keys; message below is handled the same way.
            if (!payload.isNullOrBlank()) {
                put("payload", payload)
            }
            if (!message.isNullOrBlank()) {
                put("message", message)
            }
        }
    }

    data class Canceled(
        val productId: String? = null,
        val message: String = "Purchase canceled"
    ) : PaymentResult() {
        override val status: String = "canceled"

        /**
         * message is non-null with a default, so it is always written; productId is written only
         * when it is non-blank.
         */
        override fun toJson(): JSONObject = super.toJson().apply {
            put("message", message)
            if (!productId.isNullOrBlank()) {
                put("productId", productId)
            }
        }
    }

    data class Error(
        val code: String,
        val message: String,
        val productId: String? = null
    ) : PaymentResult() {
        override val status: String = "error"

        override fun toJson(): JSONObject = super.toJson().apply {
            put("code", code)
            put("message", message)
            if (!productId.isNullOrBlank()) {
                put("productId", productId)
            }
        }
    }

    data class Unsupported(
        val message: String = "Bazaar payments are available only in the cafebazaar build."
    ) : PaymentResult() {
        override val status: String = "unsupported"

        override fun toJson(): JSONObject = super.toJson().apply {
            put("message", message)
        }
    }
}
