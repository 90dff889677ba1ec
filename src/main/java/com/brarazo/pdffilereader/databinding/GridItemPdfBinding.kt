/*
 * View binding for layout/grid_item_pdf.xml, written by hand: no build tool here generates it.
 */
package com.brarazo.pdffilereader.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.brarazo.pdffilereader.R

/**
 * Holds one grid cell's views, all looked up once when the binding is built. The cell layout must
 * therefore carry all four ids.
 */
class GridItemPdfBinding(val root: View) {
    val title: TextView = root.findViewById(R.id.title)
    val description: TextView = root.findViewById(R.id.description)
    val imageView: ImageView = root.findViewById(R.id.imageView)
    /**
     * There is no divider here, unlike the list row; the main screen test relies on grid cells
     * lacking one.
     */
    val more: ImageButton = root.findViewById(R.id.more)

    companion object {
        // parent supplies the layout params for the cell's root view.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            GridItemPdfBinding(inflater.inflate(R.layout.grid_item_pdf, parent, attachToParent))
    }
}
