/*
 * View binding for layout/view_forgot_password.xml, written by hand: no build tool here generates it.
 */
package com.brarazo.pdffilereader.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brarazo.pdffilereader.R

class ViewForgotPasswordBinding(val root: View) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ViewForgotPasswordBinding(inflater.inflate(R.layout.view_forgot_password, parent, attachToParent))
    }
}
