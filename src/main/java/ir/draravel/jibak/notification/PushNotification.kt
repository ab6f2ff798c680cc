package ir.draravel.jibak.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.net.toUri

import ir.draravel.jibak.MainActivity

import java.util.UUID

/**
 * Local notifications asked for by the page. Tapping one opens its url, or the app when there is
 * none; a jibak:// url comes back to MainActivity as a deep link.
 */
class PushNotification(private val context: Context) {

    companion object {
        private const val CHANNEL_ID = "push_notifications"
        private const val CHANNEL_NAME = "Notifications"
    }

    private val notificationManager: NotificationManager
        get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }

    fun show(title: String, message: String, url: String?) {
        val intent = if (url.isNullOrBlank()) {
            Intent(context, MainActivity::class.java)
        } else {
            Intent(Intent.ACTION_VIEW, url.toUri())
        }.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Each notification has its own id, so a new one never replaces an earlier one.
        val notificationId = UUID.randomUUID().hashCode()
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val pendingIntent = PendingIntent.getActivity(context, notificationId, intent, flags)

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        notificationManager.notify(notificationId, notification)
    }
}
