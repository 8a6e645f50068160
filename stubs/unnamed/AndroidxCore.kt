// Stand-ins: androidx.core pieces under the names the sources call, handing on to the platform
// APIs they wrap (Notification.Builder, NotificationManager, Context, Service).
package unnamed

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context

/** NotificationCompat.Builder: its fields are applied to a Notification.Builder on build(). */
class NotificationCompatBuilder(private val context: Context, private val channelId: String) {
    @JvmField var contentTitle: CharSequence? = null
    @JvmField var contentText: CharSequence? = null
    @JvmField var contentIntent: PendingIntent? = null
    @JvmField var priority: Int = 0
    @JvmField val notification = Notification()
    private var style: NotificationStyle? = null

    fun setFlag(flag: Int) {
        notification.flags = notification.flags or flag
    }

    fun setStyle(style: NotificationStyle) {
        this.style = style
    }

    @Suppress("DEPRECATION")
    fun build(): Notification {
        // This constructor needs API 26, while NotificationCompat.Builder also builds on older
        // releases.
        val builder = Notification.Builder(context, channelId)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(contentIntent)
            .setSmallIcon(notification.icon)
            .setPriority(priority)
        style?.bigText?.let { builder.setStyle(Notification.BigTextStyle().bigText(it)) }
        return builder.build().also { it.flags = it.flags or notification.flags }
    }

    companion object {
        @JvmStatic fun fromText(text: CharSequence?): CharSequence? = text
    }
}

/** NotificationCompat.BigTextStyle. */
class NotificationStyle(@Suppress("UNUSED_PARAMETER") kind: Int, @Suppress("UNUSED_PARAMETER") flag: Boolean) {
    @JvmField var bigText: CharSequence? = null
}

/** NotificationManagerCompat.from(context). */
class NotificationAccess(context: Context) {
    @JvmField val manager: NotificationManager = context.getSystemService(NotificationManager::class.java)!!
}

object PermissionUtil {
    @JvmStatic fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}

/** ServiceCompat.startForeground; the notification id is the service's ongoing one. */
object ForegroundServiceCompat {
    private const val NOTIF_ID_VPN = 44301

    /**
     * Both methods fix the id at 44301 and always call the three-argument startForeground, added
     * in API 29; ServiceCompat takes the id from its caller and uses the two-argument form below
     * API 29.
     */
    @JvmStatic fun startForegroundApi34(service: Service, notification: Notification, type: Int) =
        service.startForeground(NOTIF_ID_VPN, notification, type)

    @JvmStatic fun startForegroundApi29(service: Service, notification: Notification, type: Int) =
        service.startForeground(NOTIF_ID_VPN, notification, type)
}

/** A started thread. */
class ManagedThread(name: String, body: Runnable) : Thread(body, name)

object ThreadFactoryUtils {
    @JvmStatic fun startThread(name: String, body: Runnable): ManagedThread =
        ManagedThread(name, body).apply { isDaemon = true; start() }
}
