/*
 * Robolectric tests of the PDF viewer. Each test writes a PDF with the shared helper, then opens
 * PdfViewActivity with an ACTION_VIEW intent on a content, file or http URI. It waits until the
 * progress bar is gone, a password dialog shows or the activity finishes, and then checks the
 * action bar, toasts, dialogs and started intents. Password prompts are reached as the latest
 * dialog and answered through their field and buttons.
 */
package com.brarazo.pdffilereader

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.github.barteksc.pdfviewer.PDFView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Paths
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PdfViewActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same folder as the main screen tests, removed before and after each test.
     */
    private val dir = File("/sdcard/pdffilereader-test")

    @Before
    fun setUp() {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"))
        dir.deleteRecursively()
    }

    @After
    fun tearDown() {
        dir.deleteRecursively()
    }

    /**
     * setup runs the activity through resume, but loading goes on afterwards, so callers still
     * wait.
     */
    private fun open(uri: Uri): PdfViewActivity =
        Robolectric.buildActivity(PdfViewActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup().get()

    private fun loaded(activity: PdfViewActivity) = activity.also {
        // The progress bar turning GONE is taken as the end of loading.
        idleUntil { it.findViewById<View>(R.id.progressBar).visibility == View.GONE }
    }

    /**
     * The authority must match the app's FileProvider, and the file must lie under a path that
     * provider exposes.
     */
    private fun contentUri(file: File) = FileProvider.getUriForFile(app, "com.brarazo.pdffilereader.provider", file)

    private fun passwordDialog(): AlertDialog {
        // The dialog only appears once loading finds the document encrypted, so the helper waits
        // for it.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun enterPassword(password: String) = passwordDialog().run {
        findViewById<EditText>(R.id.passwordInputEditText)!!.setText(password)
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun viewsALocalPdfAndFollowsThePages() {
        val activity = loaded(open(contentUri(makePdf(File(dir, "three.pdf"), pages = 3))))
        assertEquals("three.pdf", activity.supportActionBar!!.title)
        assertEquals("Page 1 / 3", activity.supportActionBar!!.subtitle)
        assertEquals("1 / 3", activity.findViewById<TextView>(R.id.pageNumber).text.toString())
        // jumpTo counts from zero, so 2 is the third page and the subtitle becomes "Page 3 / 3".
        activity.findViewById<PDFView>(R.id.pdfView).jumpTo(2)
        idleUntil { activity.supportActionBar!!.subtitle == "Page 3 / 3" }
    }

    @Test
    fun viewsAPdfFromAnHttpUrl() {
        val bytes = makePdf(File(dir, "remote.pdf"), pages = 2).readBytes()
        // Port 0 lets the system pick a free port on loopback; the chosen port is read back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/remote.pdf") {
            it.sendResponseHeaders(200, bytes.size.toLong())
            // The declared length equals the byte count, and closing the body ends the response.
            it.responseBody.use { body -> body.write(bytes) }
        }
        server.start()
        try {
            val activity = loaded(open(Uri.parse("http://127.0.0.1:${server.address.port}/remote.pdf")))
            assertEquals("remote.pdf", activity.supportActionBar!!.title)
            assertEquals("Page 1 / 2", activity.supportActionBar!!.subtitle)
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun passwordProtectedPdfOpensWithItsPassword() {
        val activity = open(Uri.fromFile(makePdf(File(dir, "secret.pdf"), password = "s3cret")))
        enterPassword("s3cret")
        loaded(activity)
        assertEquals("Page 1 / 1", activity.supportActionBar!!.subtitle)
    }

    @Test
    fun wrongPasswordAsksAgainAndCancelLeaves() {
        val activity = open(Uri.fromFile(makePdf(File(dir, "secret.pdf"), password = "s3cret")))
        val first = passwordDialog()
        // Before any wrong attempt there is no toast yet.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        enterPassword("wrong")
        // A wrong password brings up a new dialog instance.
        idleUntil { ShadowDialog.getLatestDialog() != first }
        assertEquals("Wrong Password. Please Try Again.", ShadowToast.getTextOfLatestToast())
        // Cancel goes back; here the activity is its task's root, so the back press is watched.
        var back = false
        activity.onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { back = true }
        })
        passwordDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { back }
    }

    @Test
    fun aFileThatIsNotAPdfShowsItsErrorAndCloses() {
        // A text file named .pdf. Loading it fails, and the activity finishes with a non-empty
        // toast.
        val file = File(dir, "text.pdf").apply { parentFile.mkdirs(); writeText("plain text") }
        val activity = open(Uri.fromFile(file))
        idleUntil { activity.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
    }

    @Test
    fun tapOnALinkOpensIt() {
        // The link covers all of page 1, so a tap anywhere on it hits the link.
        val activity = loaded(open(Uri.fromFile(makePdf(File(dir, "link.pdf"), link = "https://example.com/manual"))))
        val pdfView = activity.findViewById<PDFView>(R.id.pdfView)
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down and an up at the same point, 10 ms apart, make a tap.
            pdfView.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, action, pdfView.width / 2f, 50f, 0))
        }
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // The link is opened through a chooser that wraps an ACTION_VIEW intent.
        val view = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/manual", view.dataString)
    }

    @Test
    fun viewerMenuSharesShowsInfoAndSavesACopy() {
        val file = makePdf(File(dir, "doc.pdf"))
        val activity = loaded(open(contentUri(file)))
        activity.onOptionsItemSelected(menuItem(activity, R.id.action_share))
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(contentUri(file), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        activity.onOptionsItemSelected(menuItem(activity, R.id.action_file_info))
        val info = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        // The test expects the Size line to be empty for this content URI.
        assertTrue(info.toString(), info.any { "Location: ${file.path}\nSize: \n" in it })

        activity.onOptionsItemSelected(menuItem(activity, R.id.action_save_as_copy))
        // The copy keeps the file's name in Documents.
        val copy = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "doc.pdf")
        assertTrue(copy.readBytes().contentEquals(file.readBytes()))
    }

    @Test
    fun viewerMenuOnAnUnresolvableUriShowsTheError() {
        // No provider answers this authority, so loading fails and the activity finishes.
        val activity = open(Uri.parse("content://com.example.missing/doc.pdf"))
        idleUntil { activity.isFinishing }
        val loadError = ShadowToast.getLatestToast()
        activity.onOptionsItemSelected(menuItem(activity, R.id.action_file_info))
        // File info on the failed document gives a new toast and no dialog.
        assertTrue(ShadowToast.getLatestToast() != loadError)
        assertEquals(null, ShadowDialog.getLatestDialog())
    }
}
