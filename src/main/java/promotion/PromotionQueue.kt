/*
 * Enqueues one run of PromotionNotificationWorker with no delay or constraints; each call adds a
 * run rather than replacing one.
 */
package promotion

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import dev.valdera.app.og_app_renovation.PromotionNotificationWorker

object PromotionQueue {
    fun scheduleProbe(context: Context) {
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(PromotionNotificationWorker::class.java))
    }
}
