/*
 * Sends boot broadcasts to NotificationBootReceiver. ACTION_BOOT_COMPLETED with tickMinutes 20
 * arms the tick 20 minutes ahead, while another boot action, tickMinutes 0 or an inactive session
 * arms nothing.
 */
package dev.valdera.app.og_app_renovation

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationBootReceiverTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun boot(action: String = Intent.ACTION_BOOT_COMPLETED) =
        sendBroadcast(context, action, NotificationBootReceiver::class.java)

    @Test
    fun bootReArmsTheTickOneIntervalLater() {
        writePlan(context, "tickMinutes" to 20)
        boot()
        assertEquals(20L, armedMinutes(context))
    }

    @Test
    fun bootArmsNothingForOtherActionsOrWithoutAnActivePlan() {
        writePlan(context)
        // LOCKED_BOOT_COMPLETED arrives before the user unlocks the device, and the receiver is
        // expected to ignore it.
        boot(Intent.ACTION_LOCKED_BOOT_COMPLETED)
        assertNull(armedMinutes(context))

        writePlan(context, "tickMinutes" to 0)
        boot()
        assertNull(armedMinutes(context))

        writePlan(context, active = false)
        boot()
        assertNull(armedMinutes(context))
    }
}
