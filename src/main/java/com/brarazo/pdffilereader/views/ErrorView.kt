/*
 * A FrameLayout that inflates its error layout as a child at construction. Calling setup shows the
 * view with a message and an optional retry button.
 */
package com.brarazo.pdffilereader.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.AttrRes
import androidx.core.view.isVisible
import com.brarazo.pdffilereader.databinding.ViewErrorBinding

class ErrorView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    @AttrRes defStyle: Int = 0,
) : FrameLayout(context, attributeSet, defStyle) {

    private val viewBinding: ViewErrorBinding

    init {
        viewBinding = ViewErrorBinding.inflate(LayoutInflater.from(context), this, true)
    }

    fun setup(
        text: String,
        retryButtonText: String? = null,
        onRetryButtonClick: (View.() -> Unit)? = null,
    ) {
        with(viewBinding) {
            // This resolves to the ErrorView itself, so calling setup reveals the whole view.
            isVisible = true

            errorReason.text = text
            with(errorRetryButton) {
                // With no callback the button is hidden, and its earlier text and listener stay
                // unchanged.
                isVisible = onRetryButtonClick != null

                if (onRetryButtonClick != null) {
                    this.text = retryButtonText ?: ""
                    // The View-receiver lambda acts as the click listener, with the clicked button
                    // as its receiver.
                    setOnClickListener(onRetryButtonClick)
                }
            }
        }
    }

}
