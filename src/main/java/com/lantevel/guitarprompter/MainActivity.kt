/*
 * Lets the user pick a file and imports it into the app's private "library" directory, then
 * reports the import to the native library loaded at class initialisation. The picked file must be
 * a zip with an index.json entry holding a "uuid" string, which names the stored copy. The result
 * launcher is registered at construction, so selectFileToImportToLibrary can launch the picker
 * later. Whenever the window gains focus, the system bars are hidden and the screen is kept on.
 */
package com.lantevel.guitarprompter

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.WindowManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.androidgamesdk.GameActivity
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import org.json.JSONObject

class MainActivity : GameActivity() {
    companion object {
        init {
            // Load the native library.
            System.loadLibrary("guitarprompter")
        }
    }

    external fun onImportToLibraryDone(path: String)

    var getFileToImport : ActivityResultLauncher<String>

    init {
        // Registering in init is needed because result launchers must be registered before the
        // activity starts; a null uri, returned when the user cancels, is ignored.
        getFileToImport = registerForActivityResult(ActivityResultContracts.GetContent()) {
            it?.let { uri: Uri ->
                importToLibrary(uri)
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUi()
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun hideSystemUi() {
        val decorView = window.decorView
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )
        decorView.systemUiVisibility = uiOptions

    }

    /**
     * Returns the "uuid" of the first non-directory entry named exactly index.json; a non-zip
     * stream, a missing entry or key, or any thrown exception gives null.
     */
    private fun verifyFile(uri: Uri): String? {
        try {
            contentResolver.openInputStream(uri)?.use { ins ->
                ZipInputStream(ins).use { zi ->
                    var ze : ZipEntry?
                    while (zi.nextEntry.also { ze = it } != null) {
                        ze?.let {
                            if (!it.isDirectory && it.name == "index.json") {
                                val text = zi.bufferedReader().use { it.readText() }
                                return JSONObject(text).getString("uuid")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            return null
        }
        return null
    }

    private fun importToLibrary(uri: Uri) {
        verifyFile(uri)?.let {
            // The stream is opened again because verifyFile closed its own after reading.
            val input = try { contentResolver.openInputStream(uri) } catch (e: Exception) { return }
            val dir = getDir("library", MODE_PRIVATE)
            // A uuid "abc" gives library/abc.gpd; an existing file with that name is overwritten.
            val file = File(dir, "$it.gpd")
            // The id comes from the imported file, so keep the target inside the library directory.
            if (file.canonicalFile.parentFile != dir.canonicalFile) {
                input?.close()
                return
            }
            try {
                FileOutputStream(file).use { fos ->
                    input?.use { ins ->
                        val buff = ByteArray(1024 * 4)
                        var len: Int
                        // Copies in 4 KiB chunks until read returns -1 at end of stream.
                        while (ins.read(buff).also { len = it } != -1) fos.write(buff, 0, len)
                        fos.flush()
                    }
                }
            } catch (e: Exception) {
                // Deleting the partial copy keeps a failed import from leaving a truncated file.
                file.delete()
                return
            }
            // Native code is told the directory, not the file, and only after a complete copy.
            onImportToLibraryDone(dir.absolutePath)
        }
    }

    fun selectFileToImportToLibrary() {
        getFileToImport.launch("application/*")
    }

    fun launchIntentForUri(uriString: String) {
        try {
            // Any other app that handles ACTION_VIEW opens the URI; if none exists, the call does
            // nothing.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uriString)))
        } catch (e: ActivityNotFoundException) {
        }
    }
}
