/*
 * Starts MainActivity under Robolectric and checks three behaviours: the navigation bar colour at
 * launch, recording a tap only for the promotion-open action, and answering the pending Flutter
 * permission request exactly once.
 */
package dev.valdera.app.og_app_renovation

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Reads the flag from og_notification_promotion, the same store the promotion worker tests
     * read.
     */
    private fun openRequested(activity: MainActivity) = activity
        .getSharedPreferences("og_notification_promotion", Context.MODE_PRIVATE)
        .getBoolean("open_requested", false)

    @Test
    fun launchColoursTheNavigationBarWithDarkIcons() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(0xFFF5F5F5.toInt(), activity.window.navigationBarColor)
        val flags = activity.window.decorView.systemUiVisibility
        // The light-navigation-bar flag makes the bar draw dark icons on the light colour.
        assertTrue(flags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR != 0)
    }

    @Test
    fun onlyThePromotionOpenIntentRecordsTheTap() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A plain launch through setup must leave the flag unset.
        assertFalse(openRequested(controller.get()))

        controller.newIntent(Intent(NotificationAlarmReceiver.ACTION_PROMOTION_OPEN))

        assertTrue(openRequested(controller.get()))
    }

    @Test
    fun permissionResultAnswersThePendingRequestOnce() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val answers = mutableListOf<Any?>()
        // Result here has only success, so both granted and denied answers arrive through it.
        val pending = object : MethodChannel.Result {
            override fun success(result: Any?) {
                answers += result
            }
        }
        val permissions = arrayOf("android.permission.POST_NOTIFICATIONS")

        activity.pluginState.value.pendingPermissionResult = pending
        activity.onRequestPermissionsResult(41004, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The repeated call finds no pending answer, so only one answer is recorded.
        activity.onRequestPermissionsResult(41004, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf<Any?>("granted"), answers)

        activity.pluginState.value.pendingPermissionResult = pending
        // An empty result array, as when the request is interrupted, counts as denied.
        activity.onRequestPermissionsResult(41004, permissions, intArrayOf())
        assertEquals(listOf<Any?>("granted", "denied"), answers)
    }
}
