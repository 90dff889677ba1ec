/*
 * Builds a popup menu with one item per action id in PopupMenuOptions, labelled through
 * titleFromId, and runs that item's action when tapped.
 */
package com.brarazo.pdffilereader.popups

import android.view.View
import androidx.appcompat.widget.PopupMenu
import com.brarazo.pdffilereader.entities.PdfFile

class PdfPopUpMenu(v: View, pdfFile: PdfFile) : PopupMenu(v.context, v) {

    private val popupOptions = PopupMenuOptions(v.context, pdfFile)

    init {
        for (id in popupOptions.options.keys) {
            menu.add(0x01, id, 1, v.context.titleFromId(id))
        }
        setOnMenuItemClickListener {
            popupOptions.options[it.itemId]?.invoke()
            true
        }
    }

}
