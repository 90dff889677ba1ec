/*
 * Robolectric tests of the main screen. Each test writes PDFs into a test folder on the emulated
 * external storage, then starts MainActivity with or without read permission. It waits for
 * refreshing to stop and for the list to be laid out, then reads the shown rows' texts, dialogs,
 * toasts and started intents. The shared helpers drive the looper, collect texts and reach menu
 * and popup items. Stored settings are cleared and the folder removed before each test, so sort
 * and layout choices and files do not carry over from one test to the next.
 */
package com.brarazo.pdffilereader

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Animatable
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brarazo.pdffilereader.utils.SettingsStorage
import com.bumptech.glide.Glide
import java.io.File
import java.nio.file.Paths
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.ocpsoft.prettytime.PrettyTime
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The application context, used to grant permissions and to read the expected strings.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lies under the emulated /sdcard set in setUp, so the scan finds these files. The folder name
     * also appears in the expected content URIs.
     */
    private val dir = File("/sdcard/pdffilereader-test")

    @Before
    fun setUp() {
        // This must run before any activity starts, so that its storage lookups resolve under
        // /sdcard.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"))
        // commit rather than apply, so the stored choices (such as sort order or grid mode) are
        // gone before the activity reads them.
        SettingsStorage.getInstance(app).edit().clear().commit()
        // Also removes files left by an earlier run that stopped before tearDown.
        dir.deleteRecursively()
    }

    @After
    fun tearDown() {
        dir.deleteRecursively()
    }

    /** Three PDFs: alpha (1 page, oldest), Beta (3 pages, newest), gamma (2 pages). */
    private fun makeFiles() {
        // Timestamps are in milliseconds: alpha is oldest, gamma in between, Beta newest. The page
        // counts make the sizes grow alpha < gamma < Beta, which the size sorts expect.
        makePdf(File(dir, "alpha.pdf")).setLastModified(1_000_000_000_000)
        makePdf(File(dir, "Beta.pdf"), pages = 3).setLastModified(1_700_000_000_000)
        makePdf(File(dir, "gamma.pdf"), pages = 2).setLastModified(1_500_000_000_000)
    }

    /**
     * Permission is granted before building, so the activity goes straight to loading instead of
     * showing the permission gate.
     */
    private fun start(): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also(::loaded)
    }

    private fun loaded(activity: Activity) {
        // isRefreshing turning false marks the end of the scan. Waiting for layout afterwards
        // ensures the rows exist as children.
        idleUntil { !activity.findViewById<SwipeRefreshLayout>(R.id.pdfFileListSwipeRefresh).isRefreshing }
        laidOut(activity)
    }

    /**
     * isLayoutRequested stays true until a layout pass follows a data change; children read before
     * that pass can be stale.
     */
    private fun laidOut(activity: Activity) = idleUntil { !list(activity).isLayoutRequested }

    private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.pdfFileList)

    /**
     * Returns only the rows currently laid out as children, not every adapter item.
     */
    private fun rows(activity: Activity) = list(activity).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    private fun titles(activity: Activity) = rows(activity).map { it.findViewById<android.widget.TextView>(R.id.title).text.toString() }

    /**
     * `in` on the list of texts needs an exact match with one text of the row. first throws if no
     * row has it.
     */
    private fun row(activity: Activity, name: String) = rows(activity).first { name in texts(it) }

    @Test
    fun permissionGateShowsTheListOnceGranted() {
        makeFiles()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pdfFileListSwipeRefresh).visibility)
        val error = texts(activity.findViewById(R.id.errorView))
        assertEquals(listOf(app.getString(R.string.permission_is_required), app.getString(R.string.grant_permission)), error)

        activity.findViewById<View>(R.id.errorRetryButton).performClick()
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Robolectric records the request but does not answer it, so the grant is set on the
        // shadow and the result callback is called by hand.
        activity.onRequestPermissionsResult(100, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        loaded(activity)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.errorView).visibility)
        // containsAll is used rather than equality, since other PDFs on the emulated storage could
        // show up too.
        assertTrue(titles(activity).containsAll(listOf("alpha.pdf", "Beta.pdf", "gamma.pdf")))
    }

    @Test
    fun recordedDenialSendsTheButtonToTheSettingsPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.onRequestPermissionsResult(100, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        activity.findViewById<View>(R.id.errorRetryButton).performClick()
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        assertEquals("package:com.brarazo.pdffilereader", settings.intent.dataString)
        assertEquals("Please allow File permission to continue.", ShadowToast.getTextOfLatestToast())

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        loaded(activity)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pdfFileListSwipeRefresh).visibility)
    }

    @Test
    fun listsNewestFirstWithSizeAndAgeAndReloadsOnRefresh() {
        makeFiles()
        val activity = start()
        assertEquals(listOf("Beta.pdf", "gamma.pdf", "alpha.pdf"), titles(activity).filter { it in listOf("alpha.pdf", "Beta.pdf", "gamma.pdf") })
        // The age text is built with the same PrettyTime formatting, measured against now, so it
        // is computed here instead of fixed.
        val age = PrettyTime().format(Date(1_000_000_000_000))
        // Size and age share one text, joined by ", ". prettySize is the app's own File extension.
        assertTrue(texts(row(activity, "alpha.pdf")).contains("${File(dir, "alpha.pdf").prettySize()}, $age"))

        makePdf(File(dir, "delta.pdf"))
        // The refresh item reloads the folder without restarting the activity, so the newly
        // written delta.pdf appears.
        activity.onOptionsItemSelected(menuItem(activity, R.id.action_refresh))
        loaded(activity)
        assertTrue("delta.pdf" in titles(activity))
    }

    @Test
    fun noPdfFilesShowsTheMessage() {
        val activity = start()
        // startsWith is used because more text may follow the message.
        assertTrue(texts(activity.findViewById(R.id.errorView)).single().startsWith("No PDF Files Found."))
    }

    @Test
    fun searchFiltersByNameIgnoringCaseAndBlankShowsAll() {
        makeFiles()
        val activity = start()
        val search = menuItem(activity, R.id.action_search).actionView as SearchView
        // setQuery without submitting still fires the text-change listener. "BET" matches only
        // Beta.pdf because case is ignored.
        search.setQuery("BET", false)
        laidOut(activity)
        assertEquals(listOf("Beta.pdf"), titles(activity))
        // A query of only spaces counts as blank and brings every row back.
        search.setQuery("  ", false)
        laidOut(activity)
        assertTrue(titles(activity).containsAll(listOf("alpha.pdf", "Beta.pdf", "gamma.pdf")))
    }

    @Test
    fun sortItemsOrderTheRows() {
        makeFiles()
        val activity = start()
        // The alphabetical orders compare code points, so the capital B puts Beta.pdf before
        // alpha.pdf ('B' 66 < 'a' 97). The size orders follow the page counts: 3, 2, 1.
        mapOf(
            R.id.action_sort_oldest to listOf("alpha.pdf", "gamma.pdf", "Beta.pdf"),
            R.id.action_sort_newest to listOf("Beta.pdf", "gamma.pdf", "alpha.pdf"),
            R.id.action_sort_largest to listOf("Beta.pdf", "gamma.pdf", "alpha.pdf"),
            R.id.action_sort_smallest to listOf("alpha.pdf", "gamma.pdf", "Beta.pdf"),
            R.id.action_sort_alph_acc to listOf("Beta.pdf", "alpha.pdf", "gamma.pdf"),
            R.id.action_sort_alph_desct to listOf("gamma.pdf", "alpha.pdf", "Beta.pdf"),
        ).forEach { (id, order) ->
            assertTrue(activity.onOptionsItemSelected(menuItem(activity, id)))
            laidOut(activity)
            // The filter keeps only the three test names, in their shown order.
            assertEquals(order, titles(activity).filter { it in order })
        }
    }

    @Test
    fun listGridSwitchChangesColumnsIconAndRowLayout() {
        makeFiles()
        val activity = start()
        val item = menuItem(activity, R.id.action_list_to_grid)
        // The icon is kept to compare after the switch. Both icons are animated drawables, and the
        // test expects them to differ.
        val listIcon = item.icon
        assertTrue(listIcon is Animatable)
        assertTrue(rows(activity).all { it.findViewById<View>(R.id.divider) != null })

        activity.onOptionsItemSelected(item)
        laidOut(activity)
        // Both modes use the same GridLayoutManager: two spans in grid mode, one in list mode.
        assertEquals(2, (list(activity).layoutManager as GridLayoutManager).spanCount)
        assertTrue(item.icon is Animatable)
        assertNotEquals(listIcon, item.icon)
        assertTrue(rows(activity).none { it.findViewById<View>(R.id.divider) != null })

        activity.onOptionsItemSelected(item)
        laidOut(activity)
        assertEquals(1, (list(activity).layoutManager as GridLayoutManager).spanCount)
        assertTrue(rows(activity).all { it.findViewById<View>(R.id.divider) != null })
    }

    @Test
    fun tappingARowOpensItInTheViewer() {
        makeFiles()
        val activity = start()
        row(activity, "gamma.pdf").performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(PdfViewActivity::class.java.name, view.component?.className)
        // The URI is built from the provider authority, the root name external_files, then the
        // path relative to /sdcard.
        assertEquals("content://com.brarazo.pdffilereader.provider/external_files/pdffilereader-test/gamma.pdf", view.dataString)
    }

    @Test
    fun rowMenuOpensSharesShowsInfoAndSavesCopies() {
        makeFiles()
        val activity = start()
        val more = row(activity, "alpha.pdf").findViewById<View>(R.id.more)
        val uri = "content://com.brarazo.pdffilereader.provider/external_files/pdffilereader-test/alpha.pdf"

        // The popup is reopened for each item, since choosing an item closes it.
        more.performClick()
        clickPopupItem("Open")
        assertEquals(uri, shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)

        more.performClick()
        clickPopupItem("Share")
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("application/pdf", share.type)
        assertEquals(uri, share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString())

        more.performClick()
        clickPopupItem("File Info")
        val info = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        // info.toString() is the failure message, so a mismatch prints every text of the dialog.
        // The name is shown without its extension, and the type is the extension.
        assertTrue(info.toString(), info.any { "Name: alpha\nType: pdf\nLocation: ${dir.path}/alpha.pdf" in it })

        // Copies go into the public Documents folder under the emulated storage.
        val documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        val taken = File(documents, "alpha.pdf")
        more.performClick()
        clickPopupItem("Save as copy")
        assertTrue(taken.readBytes().contentEquals(File(dir, "alpha.pdf").readBytes()))
        // The expected text has two spaces before the path.
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Saved as copy to  ${taken.path}"))

        // The name is taken now: the second copy gets a UUID name.
        more.performClick()
        // The first copy took the file name, so this copy gets a UUID name: 36 lower-case hex
        // digits and hyphens, then .pdf.
        clickPopupItem("Save as copy")
        val second = documents.listFiles()!!.single { it != taken }
        assertTrue(second.name.matches(Regex("[0-9a-f-]{36}\\.pdf")))
        assertTrue(second.readBytes().contentEquals(taken.readBytes()))
    }

    @Test
    fun thumbnailsShowTheFirstPageAndTheFailureKeepsThePlaceholder() {
        makeFiles()
        File(dir, "broken.pdf").writeText("not a PDF")
        // As on a device, text does not decode as an image; no earlier test's images are cached.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // Drops Glide's singleton and its caches.
        Glide.tearDown()
        val activity = start()
        val image = { name: String -> row(activity, name).findViewById<ImageView>(R.id.imageView) }
        // A row counts as showing the placeholder when its drawable came from the placeholder
        // resource.
        val placeholder = { name: String -> shadowOf(image(name).drawable).createdFromResId == R.drawable.no_image_placeholder }
        idleUntil { !placeholder("alpha.pdf") }
        idleUntil { listOf("Beta.pdf", "gamma.pdf").none(placeholder) }
        // The failed load of broken.pdf leaves its placeholder in place.
        assertTrue(placeholder("broken.pdf"))
    }
}
