/*
 * Orders directories before files. Negated isDirectory makes directories false, and false sorts
 * before true. Ties stay equal.
 */
package com.brirorio.archive

import java.io.File
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class DirectoriesFirstComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int = compareValues(!o1.isDirectory, !o2.isDirectory)
}
