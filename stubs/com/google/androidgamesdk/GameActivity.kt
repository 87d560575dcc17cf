// Stand-in for the Android Game Development Kit's GameActivity, which no registry reachable here serves.
package com.google.androidgamesdk

import androidx.activity.ComponentActivity

open class GameActivity : ComponentActivity()
