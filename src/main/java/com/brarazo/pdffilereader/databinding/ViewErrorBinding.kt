/*
 * View binding for layout/view_error.xml, written by hand: no build tool here generates it.
 */
package com.brarazo.pdffilereader.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.brarazo.pdffilereader.R

class ViewErrorBinding(val root: View) {
    val errorReason: TextView = root.findViewById(R.id.errorReason)
    val errorRetryButton: Button = root.findViewById(R.id.errorRetryButton)

    companion object {
        // Always inflates unattached and adds the view by hand afterwards. That way root stays the
        // error view itself, and its buttons and texts are looked up under it.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ViewErrorBinding {
            val root = inflater.inflate(R.layout.view_error, parent, false)
            // With a null parent, attachToParent has no effect.
            if (attachToParent) parent?.addView(root)
            return ViewErrorBinding(root)
        }
    }
}
