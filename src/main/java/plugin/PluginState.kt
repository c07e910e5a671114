/*
 * Holds the shared context and the permission answer still owed to Flutter.
 */
package plugin

import android.content.Context
import io.flutter.plugin.common.MethodChannel

class PluginState {
    lateinit var context: Context
    var pendingPermissionResult: MethodChannel.Result? = null
}
