// Stand-in for Flutter's host activity, which no registry here serves: a plain Activity, so that
// MainActivity starts as Android starts it.
package io.flutter.embedding.android

import android.app.Activity

/**
 * This stub starts no Flutter engine, unlike Flutter's FlutterActivity, which creates one and
 * shows its view.
 */
open class FlutterActivity : Activity()
