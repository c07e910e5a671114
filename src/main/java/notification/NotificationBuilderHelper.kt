/*
 * Creates notification builders on the channel ID that LocalNotifications.createChannel registers;
 * this Builder constructor needs Android O or later.
 */
package notification

import android.app.Notification
import android.content.Context

object NotificationBuilderHelper {
    const val CHANNEL_ID: String = "og_notifications"

    fun createBuilder(context: Context): Notification.Builder = Notification.Builder(context, CHANNEL_ID)

    fun applyBadgeIcon(builder: Notification.Builder): Notification.Builder =
        builder.setBadgeIconType(Notification.BADGE_ICON_SMALL)
}
