/*
 * Runs PromotionNotificationWorker through a real WorkManager and checks two things: the promotion
 * notification under id 41_002 and the record stored under current_record in
 * og_notification_promotion. A tick with a queued promotion hands over to the probe, and the
 * posted promotion opens MainActivity. The last day appends the body, an unchanged promotion is
 * not posted twice, and an unvalidated identity stores nothing.
 */
package dev.valdera.app.og_app_renovation

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import promotion.PromotionQueue

@RunWith(RobolectricTestRunner::class)
class PromotionNotificationWorkerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val notifications = context.getSystemService(NotificationManager::class.java)!!
    private val store = context.getSharedPreferences("og_notification_promotion", Context.MODE_PRIVATE)

    @Before
    fun startWorkManager() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The host's part: on a device androidx.startup initialises WorkManager from the manifest.
        // Each test has a new application, so the previous test's WorkManager is forgotten first.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(context, Configuration.Builder().build())
    }

    /**
     * Polls up to 200 times, 50 ms apart, for work tagged with the worker's class name, which
     * WorkManager adds to each request. The count covers every request in this test, because
     * finished work stays listed.
     */
    private fun awaitProbes(count: Int) {
        val tag = PromotionNotificationWorker::class.java.name
        repeat(200) {
            val probes = WorkManager.getInstance(context).getWorkInfosByTag(tag).get()
            if (probes.size == count && probes.all { it.state.isFinished }) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        fail("the probe did not finish")
    }

    private fun probe(count: Int = 1) {
        PromotionQueue.scheduleProbe(context)
        awaitProbes(count)
    }

    private fun promotionText() = shadowOf(notifications).getNotification(41_002)
        ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /**
     * The !! throws when nothing is stored, so call this only after a probe that posted.
     */
    private fun record() = JSONObject(store.getString("current_record", null)!!)

    @Test
    fun queuedPromotionTickRunsTheProbeWhosePromotionOpensTheApp() {
        // probeInterval 2 leaves the first tick to the reminder and gives the second tick to the
        // probe.
        writePlan(context, "promotionQueued" to true, "promotionEnabled" to true, "probeInterval" to 2)
        tick(context)
        assertNotNull(shadowOf(notifications).getNotification(41_001))
        notifications.cancelAll()

        tick(context)
        awaitProbes(1)

        assertNull(shadowOf(notifications).getNotification(41_001))
        val promotion = shadowOf(notifications).getNotification(41_002)!!
        assertEquals("Spring sale", promotion.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The text is localizedText followed by a bracketed number and a full stop.
        assertTrue(Regex("Everything half price \\[\\d+]\\.").matches(promotionText()!!))
        promotion.contentIntent.send()
        // The tap starts an activity; building MainActivity with that intent lets it record
        // open_requested.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(context).nextStartedActivity).setup()
        assertTrue(store.getBoolean("open_requested", false))
    }

    @Test
    fun lastDayAddsTheTrimmedBodyOnItsOwnLine() {
        writePlan(context, "isLastDay" to true)
        probe()
        // The body " Last chance " is trimmed and gets an exclamation mark on its own line.
        assertTrue(Regex("Everything half price \\[\\d+]\\.\nLast chance!").matches(promotionText()!!))
    }

    @Test
    fun unchangedPromotionPostsNothingAndKeepsTheNotifiedRecord() {
        writePlan(context)
        probe()
        val notified = record()
        assertTrue(notified.getLong("notifiedAtMillis") >= notified.getLong("receivedAtMillis"))
        assertTrue(notified.getLong("receivedAtMillis") > 0L)
        notifications.cancelAll()

        // The count is 2 because the first probe's finished work is still listed.
        probe(2)

        assertNull(promotionText())
        // The stored record, timestamps included, must stay unchanged.
        assertEquals(notified.toString(), record().toString())
    }

    @Test
    fun probeWaitsForIdentityValidation() {
        writePlan(context, "identityValidated" to false)
        probe()
        assertNull(promotionText())
        assertFalse(store.contains("current_record"))
    }
}
