/*
 * Draws a page-number badge on the PDFView's end edge that follows scrolling and can be dragged to
 * scroll the document. setupLayout adds the inflated root to the PDFView and starts the hide
 * timer, setScroll positions the badge, and touches on it drive PDFView offsets. Whether the badge
 * is visible is held only in its alpha, and one shared runnable fades it out 1.2 seconds after it
 * is posted.
 */
package com.brarazo.pdffilereader.helper

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout

import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.scroll.ScrollHandle
import com.brarazo.pdffilereader.databinding.ViewPdfHandleBinding

class PdfScrollHandler : FrameLayout, ScrollHandle, View.OnTouchListener {

    private val pdfView: PDFView
    private val viewBinding: ViewPdfHandleBinding
    /**
     * A single instance lets removeCallbacks cancel exactly the fade that hideDelayed posted.
     */
    private val hidePageScrollerRunnable = Runnable { hide() }
    /**
     * Starts at 0; calculateMiddle reads it and then writes it back, scaled to this FrameLayout's
     * size.
     */
    private var relativeHandlerMiddle = 0f
    /**
     * The gap between the handle's top and the finger's raw Y, captured on touch down so the grab
     * point stays under the finger while dragging.
     */
    private var dy = 0f
    private var currentPos = 0f

    constructor(pdfView: PDFView) : super(pdfView.context) {
        this.pdfView = pdfView
        // The view is inflated without attaching it, because setupLayout adds the root to the
        // PDFView and not to this FrameLayout.
        viewBinding = ViewPdfHandleBinding.inflate(LayoutInflater.from(pdfView.context), this, false)
    }

    override fun setScroll(position: Float) {
        // If the handle is already visible, its pending fade is cancelled so it stays up while
        // scrolling continues.
        if (!shown()) {
            show()
        } else {
            viewBinding.root.removeCallbacks(hidePageScrollerRunnable)
        }
        if (pdfView.isSwipeVertical) {
            // position is a 0..1 fraction of the space the handle can travel; for example, 0.25 in
            // a 2000 px view with a 100 px handle gives 475.
            setPosition((pdfView.height - viewBinding.root.height) * position)
        } else {
            setPosition((pdfView.width - viewBinding.root.width) * position)
        }
    }

    override fun setupLayout(pdfView: PDFView?) {

        val root = viewBinding.root
        val lp: RelativeLayout.LayoutParams
        // With a null view, nothing is attached, no touch listener is set and no fade is
        // scheduled.
        if (pdfView != null) {
            hideDelayed()
            root.setOnTouchListener(this)

            lp = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            lp.addRule(RelativeLayout.ALIGN_PARENT_END)
            pdfView.addView(root, lp)
        }
    }

    override fun destroyLayout() {
        pdfView.removeView(viewBinding.root)
    }

    override fun setPageNum(pageNum: Int) {
        // For example, page 3 of a 10-page document reads "3 / 10".
        viewBinding.pageNumber.text = "$pageNum / ${pdfView.pageCount}"
    }

    override fun shown(): Boolean {
        // Any nonzero alpha counts as shown, so a handle partway through its 400 ms fade still
        // reports true.
        return viewBinding.root.alpha > 0
    }

    override fun show() {
        viewBinding.root.alpha = 1f
    }

    private fun isPDFViewReady(): Boolean {
        // Drags are handled here only when pages have loaded and the document does not fit the
        // view; otherwise there is nothing to scroll.
        return pdfView.pageCount > 0 && !pdfView.documentFitsView()
    }

    override fun hide() {
        // The handle is faded instead of removed, so show only has to reset alpha.
        viewBinding.root.animate().alpha(0f).setDuration(400).start()
    }

    override fun hideDelayed() {
        viewBinding.root.postDelayed(hidePageScrollerRunnable, 1200)
    }

    private fun setPosition(pos: Float) {
        // Infinite or NaN input leaves the handle where it is rather than writing an invalid
        // coordinate.
        if (pos.isInfinite() || pos.isNaN()) return
        if (pdfView.isSwipeVertical) {
            viewBinding.root.y = normalizePos(pos)
        } else {
            viewBinding.root.x = normalizePos(pos)
        }
        calculateMiddle()
    }

    // Clamps the handle position to the bounds of the PDF view along the swipe direction
    private fun normalizePos(pos: Float): Float {
        val pdfViewSize = (if (pdfView.isSwipeVertical) pdfView.height else pdfView.width).toFloat()
        val handleSize = if (pdfView.isSwipeVertical) viewBinding.root.height else viewBinding.root.width

        // For example, with a 1000 px view and an 80 px handle, 950 becomes 920, -30 becomes 0 and
        // 500 stays 500.
        return if (pos > pdfViewSize - handleSize) {
            pdfViewSize - handleSize
        } else if (pos < 0) {
            0f
        } else {
            pos
        }
    }

    private fun calculateMiddle() {
        val pos: Float
        (if (pdfView.isSwipeVertical) {
            pos = this.viewBinding.root.y
            height
        } else {
            pos = this.viewBinding.root.x
            width
        }.toFloat()).also { viewSize ->
            val scroll = (pos + relativeHandlerMiddle) / (if (pdfView.isSwipeVertical) {
                pdfView.height
            } else {
                pdfView.width
            }).toFloat()
            relativeHandlerMiddle = scroll * viewSize
        }
    }

    override fun onTouch(
        v: View,
        event: MotionEvent
    ): Boolean {
        return when (event.action) {
            // On a ready view, a touch down stops any fling and cancels the fade so the handle
            // stays visible during the drag; otherwise FrameLayout's default result is returned.
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_DOWN -> {
                if (!isPDFViewReady()) {
                    super.onTouchEvent(event)
                } else {
                    pdfView.stopFling()
                    viewBinding.root.removeCallbacks(hidePageScrollerRunnable)
                    // For example, a handle at y 400 and a finger at rawY 700 store -300, so a
                    // later rawY of 760 puts the handle top at 460.
                    this.dy = this.viewBinding.root.y - event.rawY
                    true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> {
                if (!isPDFViewReady()) {
                    super.onTouchEvent(event)
                } else {
                    hideDelayed()
                    // After release, the fade is rescheduled and the PDFView is asked to snap to a
                    // page.
                    pdfView.performPageSnap()
                    true
                }
            }
            // On ACTION_MOVE, a handle at 460 in a view 1000 tall, with a handle 80 tall, gives
            // offset 460 / 920 = 0.5.
            MotionEvent.ACTION_MOVE -> {
                if (!isPDFViewReady()) {
                    super.onTouchEvent(event)
                } else {
                    // The raw Y plus the stored offset gives the new handle top, which is clamped
                    // and then divided by the travel to get the fraction.
                    val pos = event.rawY + this.dy
                    val handleTravel = pdfView.height.toFloat() - viewBinding.root.height
                    val realPos = normalizePos(pos)
                    val scroll = realPos / handleTravel
                    // Passing true asks PDFView to move this handle as well.
                    pdfView.setPositionOffset(scroll, true)
                    true
                }
            }
            else -> super.onTouchEvent(event)
        }
    }
}
