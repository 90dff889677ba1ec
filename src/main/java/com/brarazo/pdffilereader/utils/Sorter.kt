/*
 * Maps sort-menu action ids to comparators that order PdfFile entries by the underlying file's
 * modification time, byte length or name. A caller looks up the comparator for the chosen menu
 * item and sorts with it.
 */
package com.brarazo.pdffilereader.utils

import com.brarazo.pdffilereader.R
import com.brarazo.pdffilereader.entities.PdfFile

object Sorter {

    /**
     * Looking up an id with no entry gives null. The name entries use case-sensitive
     * String.compareTo, so "Z.pdf" precedes "a.pdf" in ascending order.
     */
    val sortActionIds: Map<Int, Comparator<PdfFile>> = mapOf(
        R.id.action_sort_newest to Comparator { file1, file2 ->
            when {
                // The operands are swapped so later timestamps come first: with file1 at 200 and
                // file2 at 100, 100 < 200 yields -1 and file1 sorts ahead.
                file2.file.lastModified() < file1.file.lastModified() -> -1
                file2.file.lastModified() == file1.file.lastModified() -> 0
                else -> 1
            }
        },

        R.id.action_sort_oldest to Comparator { file1, file2 ->
            when {
                file1.file.lastModified() < file2.file.lastModified() -> -1
                file1.file.lastModified() == file2.file.lastModified() -> 0
                else -> 1
            }
        },

        R.id.action_sort_largest to Comparator { file1, file2 ->
            when {
                file2.file.length() < file1.file.length() -> -1
                file2.file.length() == file1.file.length() -> 0
                else -> 1
            }
        },

        R.id.action_sort_smallest to Comparator { file1, file2 ->
            when {
                file1.file.length() < file2.file.length() -> -1
                file1.file.length() == file2.file.length() -> 0
                else -> 1
            }
        },

        R.id.action_sort_alph_acc to Comparator { file1, file2 ->
            file1.file.name.compareTo(file2.file.name)
        },
        R.id.action_sort_alph_desct to Comparator { file1, file2 ->
            file2.file.name.compareTo(file1.file.name)
        }
    )

}
