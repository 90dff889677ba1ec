/*
 * Shows PdfFile entries in a RecyclerView, as list rows or grid cells depending on spanCount.
 * Every added file goes into both originalData and data. filter rebuilds data from originalData,
 * and sort reorders only data. Each holder reads data at its layout position when clicked, then
 * opens the file path or shows a PdfPopUpMenu for it.
 */
package com.brarazo.pdffilereader.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.brarazo.pdffilereader.R
import com.brarazo.pdffilereader.databinding.GridItemPdfBinding
import com.brarazo.pdffilereader.databinding.ListItemPdfBinding
import com.brarazo.pdffilereader.entities.PdfFile
import com.brarazo.pdffilereader.popups.PdfPopUpMenu

class PdfAdapter : RecyclerView.Adapter<PdfViewHolder>() {
    /**
     * Every added file, in insertion order. filter copies from it, and sort never reorders it.
     */
    private val originalData = ArrayList<PdfFile>()
    /**
     * The rows actually displayed, after filtering and sorting. Both holder types index into it
     * with layoutPosition.
     */
    internal val data = ArrayList<PdfFile>()
    var spanCount = 1

    // 0 = grid item, 1 = list item
    override fun getItemViewType(position: Int): Int {
        return if (spanCount > 1) 0 else 1;
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PdfViewHolder {
        return if (viewType == 1) {
            PdfListViewHolder(ListItemPdfBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        } else {
            PdfGridViewHolder(GridItemPdfBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }
    }

    override fun onBindViewHolder(holder: PdfViewHolder, position: Int) {
        holder.bind(data[position])
    }

    override fun getItemCount(): Int {
        return data.size
    }

    fun add(pdfFile: PdfFile) {
        originalData.add(pdfFile)
        data.add(pdfFile)
        // The file is appended to data whatever filter is active, so it shows at the end until the
        // next filter or sort.
        notifyItemInserted(data.indexOf(pdfFile))
        // The former last row is rebound, so that it shows its divider now.
        if (data.size > 1) notifyItemChanged(data.size - 2)
    }

    fun filter(query: String) {
        data.clear()
        if (query.isBlank()) {
            data.addAll(originalData)
        } else {
            // This is a case-insensitive substring match on the file name, so "rep" keeps
            // "Report.pdf".
            data.addAll(originalData.filter { it.file.name.contains(query, true) })
        }
        notifyDataSetChanged()
    }

    fun sort(comp: Comparator<PdfFile>) {
        // Only the visible list is sorted. A later filter rebuilds data in originalData's
        // insertion order.
        data.sortWith(comp)
        notifyDataSetChanged()
    }

    fun clear() {
        data.clear()
        notifyDataSetChanged()
        // Clearing originalData too means a later filter cannot bring removed files back.
        originalData.clear()
    }

    inner class PdfListViewHolder(private val pdfItemPdfBinding: ListItemPdfBinding) : PdfViewHolder(pdfItemPdfBinding.root) {
        override fun bind(pdfFile: PdfFile) {
            pdfItemPdfBinding.title.text = pdfFile.file.name
            pdfItemPdfBinding.description.text = "${pdfFile.size}, ${pdfFile.lastModifiedText}"
            // The divider is hidden on the last row only. With 3 rows, positions 0 and 1 show it
            // and position 2 does not. This is why add rebinds the former last row.
            pdfItemPdfBinding.divider.visibility = if (layoutPosition < data.size - 1) View.VISIBLE else View.GONE
            Glide.with(pdfItemPdfBinding.imageView)
                .asBitmap()
                .load(pdfFile.file.path)
                .placeholder(R.drawable.no_image_placeholder)
                .into(pdfItemPdfBinding.imageView)
        }

        init {
            pdfItemPdfBinding.root.setOnClickListener {
                // The position is read at click time, so the click targets whatever file now sits
                // in this row.
                pdfLinkHandler.open(data[layoutPosition].file.path)
            }
            pdfItemPdfBinding.more.setOnClickListener { v ->
                val file = data[layoutPosition]
                val menu = PdfPopUpMenu(v, file)
                menu.show()
            }
        }
    }

    inner class PdfGridViewHolder(private val pdfItemPdfBinding: GridItemPdfBinding) : PdfViewHolder(pdfItemPdfBinding.root) {
        override fun bind(pdfFile: PdfFile) {
            pdfItemPdfBinding.title.text = pdfFile.file.name
            // Grid cells put size and date on separate lines, while list rows join them with a
            // comma.
            pdfItemPdfBinding.description.text = "${pdfFile.size}\n${pdfFile.lastModifiedText}"
            Glide.with(pdfItemPdfBinding.imageView)
                .asBitmap()
                .load(pdfFile.file.path)
                .placeholder(R.drawable.no_image_placeholder)
                .into(pdfItemPdfBinding.imageView)
        }

        init {
            pdfItemPdfBinding.root.setOnClickListener {
                pdfLinkHandler.open(data[layoutPosition].file.path)
            }
            pdfItemPdfBinding.more.setOnClickListener { v ->
                val file = data[layoutPosition]
                val menu = PdfPopUpMenu(v, file)
                menu.show()
            }
        }
    }
}
