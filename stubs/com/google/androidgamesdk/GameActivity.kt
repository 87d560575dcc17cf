// Stand-in for the Android Game Development Kit's GameActivity, which no registry reachable here serves.
// It adds nothing: MainActivity's calls land in ComponentActivity, as they do under the real class.
package com.google.androidgamesdk

import androidx.activity.ComponentActivity

/**
 * Empty body, unlike the real GameActivity, which also runs native code.
 */
open class GameActivity : ComponentActivity()
