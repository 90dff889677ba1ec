/*
 * The synthetic view accessors of layout/activity_main.xml that MainActivity imports, written by
 * hand: no build tool here generates them.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brarazo.pdffilereader.R
import com.brarazo.pdffilereader.views.ErrorView

val Activity.pdfFileList: RecyclerView get() = findViewById(R.id.pdfFileList)
val Activity.pdfFileListSwipeRefresh: SwipeRefreshLayout get() = findViewById(R.id.pdfFileListSwipeRefresh)
val Activity.errorView: ErrorView get() = findViewById(R.id.errorView)
