/*
 * View binding for layout/activity_pdf.xml, written by hand: no build tool here generates it.
 */
package com.brarazo.pdffilereader.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import com.brarazo.pdffilereader.R
import com.github.barteksc.pdfviewer.PDFView

class ActivityPdfBinding(val root: View) {
    val pdfView: PDFView = root.findViewById(R.id.pdfView)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityPdfBinding(inflater.inflate(R.layout.activity_pdf, null, false))
    }
}
