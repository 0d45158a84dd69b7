/*
 * Describes one saved result by label, optional local file, URI and directory flag.
 */
package com.brirorio.archive

import android.net.Uri
import java.io.File

data class SavedOutput(
    val label: String,
    val localFile: File?,
    val uri: Uri,
    val directory: Boolean
)
