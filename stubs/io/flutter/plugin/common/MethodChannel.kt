// Stand-in for Flutter's MethodChannel: only the pending answer that the host hands to the plugin.
package io.flutter.plugin.common

class MethodChannel {
    /**
     * Here Result has only success; Flutter's also declares error and notImplemented.
     */
    interface Result {
        fun success(result: Any?)
    }
}
