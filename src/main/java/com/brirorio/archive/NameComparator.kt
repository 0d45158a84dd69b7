/*
 * Orders files by name without regard to case. Lowercasing uses Locale.ROOT, so the order does not
 * depend on the device locale.
 */
package com.brirorio.archive

import java.io.File
import java.util.Comparator
import java.util.Locale
import kotlin.comparisons.compareValues

internal class NameComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int = compareValues(o1.name.lowercase(Locale.ROOT), o2.name.lowercase(Locale.ROOT))
}
