package com.brarazo.pdffilereader

import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.time.Duration
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Runs the main looper, and lets the app's background threads work, until the condition holds. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
}

/** The texts of the shown TextViews (buttons too) under a view. */
fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The first view of the given type under a view, itself included. */
fun <T : View> find(view: View, type: Class<T>): T? = when {
    type.isInstance(view) -> type.cast(view)
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
    else -> null
}

/** An item of the activity's options menu, as the action bar holds it. */
fun menuItem(activity: AppCompatActivity, id: Int): MenuItem =
    activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu.findItem(id)

/** Taps the item with this title in the popup menu that is open on top. */
fun clickPopupItem(title: String) {
    val windows = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
    val list = windows.reversed().firstNotNullOf { find(it, ListView::class.java) }
    val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title == title }
    list.performItemClick(null, position, 0)
}

/** What the screen shows: the action bar, the activity's texts, the dialog on top and the latest toast. */
fun screen(activity: AppCompatActivity): String = buildString {
    appendLine("Title: ${activity.supportActionBar?.title}")
    activity.supportActionBar?.subtitle?.let { appendLine("Subtitle: $it") }
    texts(activity.findViewById(android.R.id.content)).forEach { appendLine("  $it") }
    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
        appendLine("Dialog:")
        texts(dialog.window!!.decorView).forEach { appendLine("  $it") }
    }
    ShadowToast.getTextOfLatestToast()?.let { appendLine("Toast: $it") }
}

/** Writes a PDF with a line of text on each page, optionally a URI link on page 1 and a user password. */
fun makePdf(file: File, pages: Int = 1, link: String? = null, password: String? = null): File {
    file.parentFile.mkdirs()
    PDDocument().use { document ->
        repeat(pages) { index ->
            val page = PDPage(PDRectangle.A4)
            document.addPage(page)
            PDPageContentStream(document, page).use {
                it.beginText()
                it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 24f)
                it.newLineAtOffset(72f, 700f)
                it.showText("Page ${index + 1}")
                it.endText()
            }
            if (link != null && index == 0) {
                page.annotations.add(PDAnnotationLink().apply {
                    rectangle = PDRectangle(0f, 0f, page.mediaBox.width, page.mediaBox.height)
                    action = PDActionURI().apply { uri = link }
                })
            }
        }
        password?.let {
            document.protect(StandardProtectionPolicy("owner", it, AccessPermission()).apply { encryptionKeyLength = 128 })
        }
        document.save(file)
    }
    return file
}
