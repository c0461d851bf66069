// Stand-in for androidx.core.app, which no registry here serves: only the members the app calls,
// handing on to android.app.Notification and NotificationManager.
package androidx.core.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.os.Build

class NotificationCompat {

    class BigTextStyle {
        val style = Notification.BigTextStyle()

        fun bigText(text: String) = apply { style.bigText(text) }
    }

    class Builder(context: Context, channelId: String) {
        val builder = Notification.Builder(context).apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setChannelId(channelId) }
        var priority = PRIORITY_DEFAULT

        fun setContentIntent(intent: PendingIntent) = apply { builder.setContentIntent(intent) }
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setLargeIcon(icon: Bitmap) = apply { builder.setLargeIcon(icon) }
        /**
         * In this stub the title goes to the platform builder untrimmed, whereas the real
         * NotificationCompat cuts title, text and big text to 5120 characters.
         */
        fun setContentTitle(title: String) = apply { builder.setContentTitle(title) }
        fun setContentText(text: String) = apply { builder.setContentText(text) }
        fun setStyle(style: BigTextStyle) = apply { builder.setStyle(style.style) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setPriority(priority: Int) = apply { this.priority = priority }
        fun build(): Notification = builder.setPriority(priority).build()
    }

    companion object {
        const val PRIORITY_DEFAULT = 0
    }
}

class NotificationManagerCompat(val manager: NotificationManager) {

    fun notify(id: Int, notification: Notification) = manager.notify(id, notification)

    companion object {
        fun from(context: Context) = NotificationManagerCompat(context.getSystemService(NotificationManager::class.java)!!)
    }
}
