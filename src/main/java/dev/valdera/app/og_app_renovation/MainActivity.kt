/*
 * Records an app launch that came from a promotion notification, answers a pending
 * notification-permission request, and sets the navigation bar's colour and icon shade when the
 * activity is created. The shared PluginState in pluginState carries the activity context and the
 * pending permission result between the plugin side and these callbacks. onCreate must store the
 * context before the first handleIntent call, because handleIntent reaches SharedPreferences
 * through that stored context.
 */
package dev.valdera.app.og_app_renovation

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import io.flutter.embedding.android.FlutterActivity
import net.flirtlist.tiwarpl.R
import plugin.PluginState

class MainActivity : FlutterActivity() {
    val lazyStateOne = lazy { PluginState() }
    val lazyStateTwo = lazy { PluginState() }
    val lazyStateThree = lazy { PluginState() }
    val lazyStateFour = lazy { PluginState() }
    /**
     * Only this instance is read here, for its context and its pendingPermissionResult.
     */
    val pluginState = lazy { PluginState() }
    val lazyStateSix = lazy { PluginState() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before handleIntent, which reads this context to open SharedPreferences.
        pluginState.value.context = this
        handleIntent(intent)
        window.navigationBarColor = getColor(R.color.launch_background_color)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            val darkBarIcons = resources.getBoolean(R.bool.launch_navigation_bar_uses_dark_icons)
            // OR sets the light-navigation-bar bit and AND with its inverse clears it, and every
            // other system UI flag is kept as it was.
            window.decorView.systemUiVisibility = if (darkBarIcons) {
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            } else {
                window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent return this newer one and not
        // the launch intent.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val state = pluginState.value
        // Only results for this request code are answered; others pass through untouched.
        if (requestCode == 41004) {
            val result = state.pendingPermissionResult
            if (result != null) {
                // Cleared before replying, so the same pending result is answered once at most.
                state.pendingPermissionResult = null
                // An empty result array counts as denied, because firstOrNull yields null rather
                // than PERMISSION_GRANTED.
                val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
                Log.i("OGApp", "[notifications] Completed Android notification permission request | granted=$granted")
                result.success(if (granted) "granted" else "denied")
            }
        }
    }

    fun handleIntent(intent: Intent?) {
        // A null intent or any other action returns here without writing anything.
        if (intent?.action != NotificationAlarmReceiver.ACTION_PROMOTION_OPEN) return
        pluginState.value.context.applicationContext
            .getSharedPreferences("og_notification_promotion", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("open_requested", true)
            .apply()
        Log.i("OGApp", "[promotion-notification] Recorded notification-open route")
    }
}
