package com.brarazo.pdffilereader.glide

import android.content.Context
import android.graphics.Bitmap

import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.module.GlideModule

/**
 * Declared in the manifest, so Glide registers the PDF thumbnail loader before its own.
 */
@Suppress("DEPRECATION")
class PdfGlideModule : GlideModule {

    override fun applyOptions(context: Context, builder: GlideBuilder) {}

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.prepend(String::class.java, Bitmap::class.java, ThumbnailBuilderFactory(context))
    }
}
