// Stand-in for Expo's AppContext (expo-modules-core), which is not served as a compiled artifact.
// It holds only what the modules read: the React context and the current activity, set by the host.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(var reactContext: Context? = null, var currentActivity: Activity? = null)
