/*
 * Shows a PDF from the launching intent's URI in a PDFView: http(s) URIs are downloaded first in a
 * coroutine, and any other URI is opened directly. loadPdf chooses the source and passes a
 * configurator to setUpView, which sets zoom and listeners and starts the load. A password error
 * comes back through onError, which opens a dialog that stores the typed password and calls
 * loadPdf again, so password is state shared between the dialog and each load. onDestroy clears
 * the binding and cancels the coroutine scope.
 */
package com.brarazo.pdffilereader

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.brarazo.pdffilereader.databinding.ActivityPdfBinding
import com.brarazo.pdffilereader.databinding.ViewForgotPasswordBinding
import com.brarazo.pdffilereader.entities.PdfFile
import com.brarazo.pdffilereader.helper.PdfLinkHandler
import com.brarazo.pdffilereader.helper.PdfNetworkLoader
import com.brarazo.pdffilereader.helper.PdfScrollHandler
import com.brarazo.pdffilereader.popups.PopupMenuOptions
import com.brarazo.pdffilereader.utils.Log
import com.brarazo.pdffilereader.utils.getFileName
import com.brarazo.pdffilereader.utils.getRealPathFromURI
import com.shockwave.pdfium.PdfPasswordException
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class PdfViewActivity : AppCompatActivity(), OnPageChangeListener, OnErrorListener,
        OnPageErrorListener, OnLoadCompleteListener {

    private var _viewBinding: ActivityPdfBinding? = null
    /**
     * Throws if read before onCreate inflates the layout or after onDestroy sets the backing field
     * to null.
     */
    private val viewBinding get() = _viewBinding ?: throw IllegalArgumentException(
            "Should not access ViewBinding when it might be null.")

    /**
     * Empty means no password has been entered yet. Every load passes this value, and onError uses
     * it to tell a first prompt from a failed attempt.
     */
    private var password: String = ""
    private val mainScope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        password = ""
        _viewBinding = ActivityPdfBinding.inflate(LayoutInflater.from(this))
        setContentView(viewBinding.root)

        // With no data URI nothing loads, so loadComplete never runs and the progress bar is never
        // hidden.
        intent?.data?.let {
            loadPdf(it)
        }
    }

    private fun loadPdf(uri: Uri) {
        val name = uri.getFileName(this)

        // The title and task label change only when a file name can be resolved.
        name?.let {
            supportActionBar?.title = it

            setTaskDescription(ActivityManager.TaskDescription(it))
        }

        // Remote documents are downloaded first, everything else is opened directly
        if (uri.scheme?.startsWith("http") == true) {
            // startsWith("http") matches both http and https. The download runs in mainScope, so
            // onDestroy cancels it. A failed download goes to the same onError as a failed render.
            mainScope.launch {
                PdfNetworkLoader.loadPdf(uri).onSuccess {
                    val configurator = viewBinding.pdfView.fromStream(it)
                    setUpView(configurator)
                }.onFailure {
                    onError(it)
                }
            }
        } else {
            val configurator = viewBinding.pdfView.fromUri(uri)
            setUpView(configurator)
        }
    }

    private fun setUpView(configurator: PDFView.Configurator) {
        viewBinding.pdfView.apply {
            // A minimum below 1 lets a page shrink slightly under its fitted width.
            setMinZoom(.9f)
            setMaxZoom(5f)
            setMidZoom(2f)
            doRenderDuringScale()

            setBackgroundColor(Color.LTGRAY)
        }

        // On the first attempt password is still empty. After the dialog, this call is rebuilt
        // with the typed value.
        configurator
                .defaultPage(0)
                .onPageChange(this)
                .enableAnnotationRendering(true)
                .enableAntialiasing(true)
                .scrollHandle(PdfScrollHandler(viewBinding.pdfView))
                .spacing(8)
                .onError(this)
                .onPageError(this)
                .onLoad(this)
                .pageFitPolicy(FitPolicy.WIDTH)
                .linkHandler(PdfLinkHandler(this))
                .enableDoubletap(true)
                .password(password)
                .load()
    }

    override fun onDestroy() {
        // From here on viewBinding throws, so the scope is cancelled before anything else can
        // touch it.
        _viewBinding = null
        mainScope.cancel()

        super.onDestroy()
    }

    override fun onPageChanged(page: Int, pageCount: Int) {
        // page is zero-based, so page 0 of 12 shows "Page 1 / 12".
        supportActionBar?.subtitle = String.format("Page %s / %s", page + 1, pageCount)
    }

    override fun onError(t: Throwable?) {
        // A password error keeps the activity open and asks again. A non-empty password means the
        // last try was wrong, so only repeat prompts show the toast.
        if (t is PdfPasswordException) {
            if (password.isNotEmpty()) {
                Toast.makeText(this, "Wrong Password. Please Try Again.", Toast.LENGTH_LONG).show()
            }

            showPasswordDialog()
        } else {
            // Any other error shows its message, or an empty toast if it has none, and closes the
            // viewer.
            Toast.makeText(applicationContext, t?.message ?: "", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    @SuppressLint("InflateParams")
    private fun showPasswordDialog() {
        val passwordBinding = ViewForgotPasswordBinding.inflate(
                LayoutInflater.from(this@PdfViewActivity), null, false)

        MaterialAlertDialogBuilder(this@PdfViewActivity)
                .setTitle("Please enter PDF password!")
                .setIcon(android.R.drawable.ic_lock_idle_lock)
                .setView(passwordBinding.root)
                .setCancelable(false)
                .setPositiveButton("Open") { _, _ ->
                    password = passwordBinding.root.findViewById<TextInputEditText>(
                            R.id.passwordInputEditText).text.toString()

                    intent?.data?.let {
                        loadPdf(it)
                    }
                }.setNegativeButton("Cancel") { _, _ ->
                    onBackPressed()
                }.show()
    }

    /**
     * A failed page only produces a toast and a log entry, and the rest of the document stays
     * open.
     */
    override fun onPageError(page: Int, t: Throwable?) {
        Toast.makeText(this, "Oops! Something went wrong while loading page Number ${page + 1}",
                Toast.LENGTH_LONG).show()
        Log.e(t)
    }

    override fun loadComplete(nbPages: Int) {
        viewBinding.progressBar.visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_pdf_view, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The path is resolved on every selection. An item id with no entry in options does
        // nothing, and the return value always comes from super.
        val realPathFromURI = getRealPathFromURI(this, intent?.data)

        realPathFromURI.onSuccess {
            val file = File(it)
            val pdfFile = PdfFile(file, size = "", lastModifiedText = "")

            PopupMenuOptions(context = this, pdfFile).options[item.itemId]?.invoke()
        }

        realPathFromURI.onFailure {
            Toast.makeText(this, it.message, Toast.LENGTH_LONG).show()
        }

        return super.onOptionsItemSelected(item)
    }
}
