/*
 * Runs the app under Robolectric to show what it displays. Without a pdf property, it grants
 * storage permission, opens the main screen and waits for the scan to end. With one, it opens the
 * viewer on that file or URL and waits until the activity finishes, a dialog shows or loading
 * ends. Either way, it then prints the screen through the shared helper.
 */
package com.brarazo.pdffilereader

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.View
import java.io.File
import java.nio.file.Paths
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

/**
 * Starts the app under Robolectric, as its host: `mvn -B test -Dtest=Start` opens the main screen,
 * `-Dpdf=<path or http(s) URL>` opens that document in the viewer. Prints the screen once
 * loading ends.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"))
        // Set on the command line with -Dpdf.
        val pdf = System.getProperty("pdf")
        val activity = if (pdf.isNullOrBlank()) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
            Robolectric.buildActivity(MainActivity::class.java).setup().get().also { main ->
                idleUntil { !main.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.pdfFileListSwipeRefresh).isRefreshing }
            }
        } else {
            // The "http" prefix covers https too. Any other value is a file path, resolved against
            // the working directory if relative.
            val uri = if (pdf.startsWith("http")) Uri.parse(pdf) else Uri.fromFile(File(pdf).absoluteFile)
            Robolectric.buildActivity(PdfViewActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup().get().also { viewer ->
                idleUntil {
                    // Any of the three end states stops the wait. Without them, a password prompt
                    // or a failed load would run into the 30-second timeout.
                    viewer.isFinishing || ShadowDialog.getLatestDialog()?.isShowing == true ||
                        viewer.findViewById<View>(R.id.progressBar).visibility == View.GONE
                }
            }
        }
        println(screen(activity))
    }
}
