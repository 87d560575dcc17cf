/*
 * Robolectric tests drive MainActivity as the launcher would start it and check its behaviour: it
 * reaches the resumed state, sets window flags when focus changes, imports archives into a private
 * "library" directory, and opens links. The lazily built activity is created on first use, and the
 * library directory is resolved through it. The pick helper stands in for the system file chooser:
 * it triggers the import request, checks that request, then answers with a temp file or a cancel.
 */
package com.lantevel.guitarprompter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import androidx.lifecycle.Lifecycle
import java.io.*
import java.util.zip.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit creates a new test instance per test, so each test builds its own activity; the
     * assertion confirms the package's launch intent resolves to MainActivity.
     */
    private val activity by lazy {
        val intent = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("com.lantevel.guitarprompter")!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }
    private val library by lazy { activity.getDir("library", Activity.MODE_PRIVATE) }

    /**
     * use closes the ZipOutputStream inside also, which finishes the archive before the outer
     * toByteArray reads the buffer.
     */
    private fun zip(name: String, text: String) = ByteArrayOutputStream().also {
        ZipOutputStream(it).use { z -> z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()) }
    }.toByteArray()

    private fun pick(bytes: ByteArray?) {
        activity.selectFileToImportToLibrary()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "application/*", request.action to request.type)
        // Null bytes produce no data and a RESULT_CANCELED reply; otherwise the bytes go to a temp
        // file whose file URI is returned with RESULT_OK.
        val data = bytes?.let { Intent().setData(Uri.fromFile(File.createTempFile("song", ".zip").apply { writeBytes(it) })) }
        shadowOf(activity).receiveResult(request, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    }

    @Test
    fun startsFromLaunchIntent() = assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)

    @Test
    fun focusHidesBarsAndKeepsScreenOn() {
        activity.onWindowFocusChanged(false)
        // Masking with and tests only the keep-screen-on bit, ignoring other window flags.
        assertEquals(0, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        activity.onWindowFocusChanged(true)
        assertEquals(FLAG_KEEP_SCREEN_ON, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        // The hide mask isolates the three immersive bits, so extra visibility flags don't fail
        // the check.
        val hide = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        assertEquals(hide, activity.window.decorView.systemUiVisibility and hide)
    }

    @Test
    fun importCopiesArchiveUnderItsUuid() {
        for (text in listOf("""{"uuid":"a"}""", """{"uuid":"a","n":2}""")) {
            val archive = zip("index.json", text)
            pick(archive)
            assertArrayEquals(archive, File(library, "a.gpd").readBytes())
        }
        assertEquals(1, library.list()!!.size)
    }

    @Test
    fun importRejectsCancelAndBadArchives() {
        // Covers a cancel, non-zip bytes, no index.json, an index without uuid, and a uuid that
        // climbs out of the library; none may leave a file.
        pick(null)
        pick("no zip".toByteArray())
        pick(zip("a.json", """{"uuid":"a"}"""))
        pick(zip("index.json", "{}"))
        pick(zip("index.json", """{"uuid":"../x"}"""))
        assertEquals(0, library.list()!!.size)
        assertFalse(File(library.parentFile, "x.gpd").exists())
    }

    @Test
    fun launchIntentForUriOpensLink() {
        activity.launchIntentForUri("https://example.com/a")
        // nextStartedActivity returns the intent the activity started, which must be a VIEW intent
        // carrying the given URI.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/a", started.dataString)
    }
}
