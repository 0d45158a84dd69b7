/*
 * Orders files largest first by comparing lengths in swapped order. All directories map to
 * Long.MAX_VALUE, so they tie with each other.
 */
package com.brirorio.archive

import java.io.File
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class SizeDescendingComparator : Comparator<File> {
    // Directories count as larger than any file.
    override fun compare(o1: File, o2: File): Int = compareValues(
        if (o2.isDirectory) Long.MAX_VALUE else o2.length(),
        if (o1.isDirectory) Long.MAX_VALUE else o1.length()
    )
}
