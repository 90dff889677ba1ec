/*
 * Builds a Material alert dialog that shows a PdfFile's toString summary under a fixed title; each
 * show() call creates and displays a new dialog from the builder.
 */
package com.brarazo.pdffilereader.dialogs

import android.content.Context

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.brarazo.pdffilereader.entities.PdfFile

class PdfInfoDialog(ctx: Context, pdfFile: PdfFile) {

    private val dialog = MaterialAlertDialogBuilder(ctx)
        .setTitle("File Info")
        .setMessage(pdfFile.toString())
        .setPositiveButton("Close", null)


    fun show() {
        dialog.show()
    }
}
