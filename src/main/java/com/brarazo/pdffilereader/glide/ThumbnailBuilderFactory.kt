/*
 * Gives Glide a factory that turns String models into Bitmap loads; each build call returns a new
 * ThumbnailBuilder bound to the stored context, and teardown has nothing to release.
 */
package com.brarazo.pdffilereader.glide

import android.content.Context
import android.graphics.Bitmap

import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory

class ThumbnailBuilderFactory(
    private val mContext: Context,
) :
    ModelLoaderFactory<String, Bitmap> {
    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<String, Bitmap> {
        return ThumbnailBuilder(mContext)
    }

    override fun teardown() {}
}
