/*
 * Orders files newest first by passing the lastModified values to compareValues in swapped order.
 */
package com.brirorio.archive

import java.io.File
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class LastModifiedDescendingComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int = compareValues(o2.lastModified(), o1.lastModified())
}
