// Stand-in for Google's push client (firebase-messaging). Its real token comes from Google's
// push servers, which no machine here reaches; this one makes a random token on first use and
// hands it out through the real Task API, completing on the main thread after the caller returns.
package com.google.firebase.messaging

import android.os.Handler
import android.os.Looper

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

import java.security.SecureRandom
import java.util.Base64

class FirebaseMessaging private constructor() {

    private val registrationToken: String by lazy {
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    val token: Task<String>
        get() {
            val source = TaskCompletionSource<String>()
            Handler(Looper.getMainLooper()).post { source.setResult(registrationToken) }
            return source.task
        }

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
