/*
 * Shows PDF files once storage read permission is held. Without it, an error view offers a button
 * that asks for the permission or, after a denial, opens the app's settings page. Both routes come
 * back to postOnCreate, so the check repeats. Loading collects a flow from PdfFilesLoader in
 * mainScope, and each refresh cancels the loads before it. Menu items sort, refresh or switch
 * between one and two columns, and the search box filters on each change.
 */
package com.brarazo.pdffilereader

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.brarazo.pdffilereader.adapter.PdfAdapter
import com.brarazo.pdffilereader.utils.Log
import com.brarazo.pdffilereader.utils.PdfFilesLoader
import com.brarazo.pdffilereader.utils.SettingsStorage
import com.brarazo.pdffilereader.utils.Sorter
import com.brarazo.pdffilereader.utils.isPermissionDeniedOnce
import com.brarazo.pdffilereader.utils.setPermissionDeniedOnce
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

class MainActivity : AppCompatActivity(), SearchView.OnQueryTextListener,
    SwipeRefreshLayout.OnRefreshListener {
    /**
     * MainScope runs on the main thread, and onDestroy cancels it so loads stop with the activity.
     */
    private val mainScope: CoroutineScope = MainScope()

    private val adapter = PdfAdapter()

    /**
     * These are running load jobs, which onRefresh cancels and clears before it starts a new one.
     */
    private var loadingJobs: MutableList<Job> = mutableListOf()

    /**
     * The cast expects pdfFileList to already carry a GridLayoutManager, and no locking is used
     * because only main-thread menu handling reads it.
     */
    private val gridLayoutManager by lazy(LazyThreadSafetyMode.NONE) {
        pdfFileList.layoutManager as GridLayoutManager
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        postOnCreate()
    }

    /**
     * This is called from onCreate and again after a permission dialog or the settings screen
     * returns.
     */
    private fun postOnCreate() {
        if (isStoragePermissionGranted()) {
            setupAdapter()
        } else {
            pdfFileListSwipeRefresh.visibility = View.GONE
            errorView.setup(
                getString(R.string.permission_is_required),
                getString(R.string.grant_permission)
            ) { with(this@MainActivity) {
                // After one denial, the user goes to the app's system settings instead of another
                // dialog, and the return arrives under REQUEST_CODE_GRANT_PERMISSION.
                if (SettingsStorage.getInstance(this).isPermissionDeniedOnce) {
                    val intent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts(
                            "package", packageName, null
                        )
                    )
                    startActivityForResult(intent, REQUEST_CODE_GRANT_PERMISSION)
                    Toast.makeText(this, "Please allow File permission to continue.", Toast.LENGTH_LONG)
                        .show()
                } else {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        REQUEST_CODE_FOR_STORAGE_PERMISSION
                    )
                }
            } }
        }
    }

    private fun setupAdapter() {
        errorView.visibility = View.GONE
        pdfFileListSwipeRefresh.visibility = View.VISIBLE
        pdfFileListSwipeRefresh.setOnRefreshListener(this)
        pdfFileList.adapter = adapter
        onRefresh()
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        val searchView = menu?.findItem(R.id.action_search)?.actionView as SearchView
        searchView.setOnQueryTextListener(this)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Any id in Sorter.sortActionIds is handled here as a sort and never reaches the cases
        // below.
        if (Sorter.sortActionIds.keys.contains(item.itemId)) {
            Sorter.sortActionIds[item.itemId]?.let { adapter.sort(it) }
            return true
        }

        when (item.itemId) {
            R.id.action_refresh -> {
                onRefresh()
            }
            R.id.action_list_to_grid -> {
                val drawable = item.icon as Animatable
                // Taps made while the icon is still animating are ignored, which keeps the icon
                // and the span count in step.
                if (!drawable.isRunning) {
                    // One column becomes two and shows the grid-to-list icon, and two columns go
                    // back to one.
                    if (gridLayoutManager.spanCount == 1) {
                        item.icon = AnimatedVectorDrawableCompat.create(this, R.drawable.avd_grid_to_list)
                        gridLayoutManager.spanCount = 2
                    } else {
                        item.icon = AnimatedVectorDrawableCompat.create(this, R.drawable.avd_list_to_grid)
                        gridLayoutManager.spanCount = 1
                    }
                    (item.icon as Animatable).start()
                    // The adapter receives the new span count, and all items are rebound.
                    adapter.spanCount = gridLayoutManager.spanCount
                    adapter.notifyDataSetChanged()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        mainScope.cancel()
        super.onDestroy()
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // Filtering runs on every text change, and a null query counts as empty.
        adapter.filter(newText ?: "")
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any result that leaves the permission ungranted records a denial, whatever the request
        // code, so the next tap opens settings.
        if (!isStoragePermissionGranted())
            SettingsStorage.getInstance(this).setPermissionDeniedOnce()
        if (requestCode == REQUEST_CODE_FOR_STORAGE_PERMISSION) {
            postOnCreate()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_GRANT_PERMISSION) {
            postOnCreate()
        }
    }

    private fun isStoragePermissionGranted(): Boolean =
        ContextCompat.checkSelfPermission(
            this, Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED


    override fun onRefresh() {
        // Cancelling older loads keeps them from adding files into the list this load clears.
        loadingJobs.forEach { it.cancel() }
        loadingJobs.clear()
        pdfFileListSwipeRefresh.isRefreshing = true
        // The lambda given to listPdf shows a toast and logs the value it receives.
        PdfFilesLoader.listPdf {
            Toast.makeText(this, "Something is Wrong", Toast.LENGTH_LONG).show()
            Log.e(it)
        }.onStart {
            // Clearing happens when collection starts, so each new load begins from an empty list.
            adapter.clear()
        }.onEach {
            adapter.add(it)
        }.onCompletion {
            // onCompletion also runs on failure, so the spinner is stopped then too. A cancelled
            // load leaves the spinner and the message to the load that replaced it.
            if (it is CancellationException) return@onCompletion
            pdfFileListSwipeRefresh.isRefreshing = false
            // An empty list after a finished load shows a message in the error view.
            if (adapter.itemCount <= 0) {
                errorView.setup("No PDF Files Found. why don't you download few from Internet? 😊")
            }
        }.launchIn(mainScope).let {
            // The job is kept so the next refresh can cancel it.
            loadingJobs.add(it)
        }
    }

    companion object {
        /**
         * Two codes tell the permission dialog's result apart from the return from the settings
         * screen.
         */
        private const val REQUEST_CODE_FOR_STORAGE_PERMISSION = 100
        private const val REQUEST_CODE_GRANT_PERMISSION = 101
    }
}
