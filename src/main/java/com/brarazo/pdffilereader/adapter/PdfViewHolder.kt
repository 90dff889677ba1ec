/*
 * Base holder: subclasses implement bind and share a PdfLinkHandler built from the row view's
 * context.
 */
package com.brarazo.pdffilereader.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.brarazo.pdffilereader.entities.PdfFile
import com.brarazo.pdffilereader.helper.PdfLinkHandler

abstract class PdfViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    protected val pdfLinkHandler = PdfLinkHandler(view.context)
    abstract fun bind(pdfFile: PdfFile)
}
