// Stand-in for the host activity of the app's UI engine (Flutter's activity), which no registry here
// serves: a plain Activity, so that MainActivity starts as Android starts it.
package f7

import android.app.Activity

open class c_2 : Activity()
