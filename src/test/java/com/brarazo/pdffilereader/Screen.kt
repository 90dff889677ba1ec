package com.brarazo.pdffilereader

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
