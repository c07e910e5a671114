package notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Color
import android.os.Build
import net.flirtlist.tiwarpl.R
import promotion.PromotionProfile

// The app's notification helpers.
object LocalNotifications {
    // Posts the local reminder, which opens the app when tapped.
    fun showReminder(context: Context, profile: PromotionProfile, message: String) {
        // Without the system service nothing is posted and no channel is created.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // On O and later a notification whose channel does not exist is not shown, so the channel
        // is created before every post.
        createChannel(manager)
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationBuilderHelper.createBuilder(context)
        } else {
            // Before O there are no channels, so the builder's priority does the channel
            // importance's job.
            Notification.Builder(context).setPriority(Notification.PRIORITY_HIGH)
        }
        builder
            .setSmallIcon(smallIcon(context, profile.iconRes))
            .setColor(Color.parseColor(profile.colorHex))
            .setContentTitle(profile.title)
            .setContentText(message)
            .setAutoCancel(true)
        applyBigTextStyle(builder, context, profile, message, profile.title)
        // getLaunchIntentForPackage can give null, and then the reminder has no tap action.
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            // Android 12 and later reject a PendingIntent that names neither FLAG_IMMUTABLE nor
            // FLAG_MUTABLE.
            builder.setContentIntent(
                PendingIntent.getActivity(context, 41_001, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
            )
        }
        // A fixed id, so a new reminder replaces the one still shown rather than stacking.
        manager.notify(41_001, builder.build())
    }

    // High importance, as the worker sets high priority, sound and vibration itself before O.
    fun createChannel(manager: NotificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(NotificationBuilderHelper.CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_HIGH),
            )
        }
    }

    // An unknown icon name falls back to the app's own notification icon.
    fun smallIcon(context: Context, iconRes: String): Int =
        context.resources.getIdentifier(iconRes, "drawable", context.packageName)
            .takeIf { it != 0 } ?: R.drawable.ic_notification

    // The expanded form shows the whole text under the title.
    fun applyBigTextStyle(builder: Notification.Builder, context: Context, profile: PromotionProfile, text: String, title: String) {
        builder.setStyle(Notification.BigTextStyle().setBigContentTitle(title).bigText(text))
    }
}
