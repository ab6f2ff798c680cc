/*
 * Reads each part of an incoming SMS broadcast, looks for an OTP code in its body, and passes each
 * code it finds to the callback given at construction. A message split into several parts is
 * checked part by part, so one broadcast can fire the callback more than once. Any exception is
 * logged and dropped.
 */
package ir.draravel.jibak

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log

class SmsReceiver(
    private val onCodeReceived: (String) -> Unit
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Any other action is ignored; a null intent also fails this check.
        if (intent?.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        try {
            val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
            for (sms in messages) {
                val body = sms.messageBody
                Log.d(TAG, "SMS: $body")
                val code = extractCode(body!!)
                if (code != null) {
                    onCodeReceived(code)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error: ${e.message}")
        }
    }

    // Returns the first 4–8 digit code captured by one of the OTP patterns.
    private fun extractCode(message: String): String? {
        val patterns = listOf(
            Regex("\\b(\\d{6})\\b"),
            Regex("code[:\\s]*(\\d{6})", RegexOption.IGNORE_CASE),
            Regex("OTP[:\\s]*(\\d{6})", RegexOption.IGNORE_CASE),
            Regex("(\\d{6})\\s*is your", RegexOption.IGNORE_CASE),
            Regex("رمز[:\\s]*(\\d{6})"),
            Regex("کد[:\\s]*(\\d{6})")
        )
        // Patterns are tried in list order and the first match wins: "Your OTP: 123456" is already
        // caught by the word-bounded six-digit pattern.
        for (pattern in patterns) {
            val match = pattern.find(message)
            match?.groupValues?.get(1)?.let { code ->
                if (code.length in 4..8 && code.all { it.isDigit() }) return code
            }
        }
        return null
    }

    companion object {
        private const val TAG = "SmsReceiver"
    }
}
