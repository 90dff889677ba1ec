/*
 * View binding for layout/view_pdf_handle.xml, written by hand: no build tool here generates it.
 */
package com.brarazo.pdffilereader.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brarazo.pdffilereader.R

class ViewPdfHandleBinding(val root: View) {
    val pageNumber: TextView = root.findViewById(R.id.pageNumber)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ViewPdfHandleBinding(inflater.inflate(R.layout.view_pdf_handle, parent, attachToParent))
    }
}
