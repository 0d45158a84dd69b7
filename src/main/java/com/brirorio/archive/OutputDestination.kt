/*
 * Represents where output goes: a local folder or a document tree Uri.
 */
package com.brirorio.archive

import android.net.Uri
import java.io.File

sealed class OutputDestination {
    data class Local(val directory: File) : OutputDestination()

    data class Tree(val uri: Uri) : OutputDestination()
}
