/*
 * Maps incoming file URIs to readable files on external storage and publishes finished output from
 * a staging directory, either into a public local folder or into a Storage Access Framework tree.
 * Both paths use externalRoots, which builds the list of storage volume roots that local results
 * must lie within. For trees, publishTree plans names that do not clash with the folder's children
 * and then calls copyToDocument recursively. Every document that copyToDocument creates goes into
 * a shared list, so a failure can roll back everything written.
 */
package com.brirorio.archive

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Locale

class OutputStorage(context: Context) {
    /**
     * Holds the application context so that an instance never keeps an activity alive.
     */
    private val context = context.applicationContext
    private val resolver = this.context.contentResolver

    /**
     * Gives the canonical file only if it is a readable regular file; any exception while
     * resolving yields null.
     */
    fun resolveLocalFile(uri: Uri): File? =
        runCatching {
            findLocalFile(uri)?.canonicalFile?.takeIf { it.isFile && it.canRead() }
        }.getOrNull()

    private fun findLocalFile(uri: Uri): File? = when {
        uri.scheme == "file" ->
            uri.path?.let(::File)?.takeIf { selected -> externalRoots().any { OutputFiles.isWithin(selected, it) } }
        // For this app's own provider, a path such as external/Music/a.mp3 maps to Music/a.mp3
        // under primary external storage.
        uri.scheme == "content" && uri.authority == "${context.packageName}.files" -> {
            val segments = uri.pathSegments
            if (segments.firstOrNull() == "external" && segments.size > 1)
                OutputFiles.childWithin(
                    Environment.getExternalStorageDirectory(),
                    segments.drop(1).joinToString("/"),
                )
            else null
        }
        uri.scheme == "content" && uri.authority == "com.android.externalstorage.documents" -> {
            // Document ids look like primary:Download/a.zip, giving storage "primary" and path
            // "Download/a.zip".
            val id = DocumentsContract.getDocumentId(uri)
            val storage = id.substringBefore(':', "")
            val path = id.substringAfter(':', "")
            val root = when {
                storage.equals("primary", true) -> Environment.getExternalStorageDirectory()
                storage.equals("home", true) ->
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                else -> externalRoots().firstOrNull { it.name.equals(storage, true) }
            } ?: return null
            OutputFiles.childWithin(root, path)
        }
        uri.scheme == "content" && uri.authority == "com.android.providers.downloads.documents" -> {
            val id = DocumentsContract.getDocumentId(uri)
            // A raw: id carries an absolute path directly; otherwise the _data column is read from
            // the URI, and then from public_downloads using the numeric id.
            val file =
                if (id.startsWith("raw:")) File(id.removePrefix("raw:"))
                else queryDownloadPath(uri) ?: id.toLongOrNull()?.let {
                    queryDownloadPath(
                        ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"),
                            it,
                        ),
                    )
                }
            // Only accept download paths that lie on a known external volume.
            file?.takeIf { selected -> externalRoots().any { OutputFiles.isWithin(selected, it) } }
        }
        else -> null
    }

    /**
     * Suggests a folder only when every file shares one parent, for example two files in Download;
     * mixed parents give null.
     */
    fun suggestedDirectory(files: List<File>): File? = runCatching {
        if (files.isEmpty()) return null
        files.map { it.canonicalFile.parentFile }
            .distinct()
            .singleOrNull()
            ?.takeIf(::isPublicWritableDirectory)
    }.getOrNull()

    /**
     * Accepts only existing, writable directories on a known volume, excluding Android/data and
     * Android/obb; any exception gives false.
     */
    fun isPublicWritableDirectory(directory: File): Boolean = runCatching {
        val selected = directory.canonicalFile
        selected.isDirectory && selected.canWrite() && externalRoots().any { root ->
            OutputFiles.isWithin(selected, root) &&
                !OutputFiles.isWithin(selected, File(root, "Android/data")) &&
                !OutputFiles.isWithin(selected, File(root, "Android/obb"))
        }
    }.getOrDefault(false)

    /**
     * A tree is labelled by its root's display name, then by its tree document id, and by the raw
     * URI string if the query throws.
     */
    fun label(destination: OutputDestination): String = when (destination) {
        is OutputDestination.Local -> destination.directory.absolutePath
        is OutputDestination.Tree -> runCatching {
            documentName(treeDocument(destination.uri))
                ?: DocumentsContract.getTreeDocumentId(destination.uri)
        }.getOrDefault(destination.uri.toString())
    }

    fun publish(stagingDir: File, destination: OutputDestination): List<SavedOutput> {
        val entries = OutputFiles.children(stagingDir)
        // An empty staging directory fails with IllegalArgumentException before anything is
        // written.
        require(entries.isNotEmpty()) { "The operation did not produce any files." }
        return when (destination) {
            is OutputDestination.Local -> {
                check(isPublicWritableDirectory(destination.directory)) {
                    "The selected folder is not writable. Please choose another folder."
                }
                OutputFiles.publishLocal(entries, destination.directory).map {
                    SavedOutput(it.absolutePath, it, Uri.fromFile(it), it.isDirectory)
                }
            }
            is OutputDestination.Tree -> publishTree(entries, destination)
        }
    }

    private fun publishTree(
        entries: List<File>,
        destination: OutputDestination.Tree,
    ): List<SavedOutput> {
        val root = treeDocument(destination.uri)
        // Names are planned against the children already present in the destination root.
        val plan = OutputFiles.planNames(
            entries,
            documentChildren(root).map { it.second },
        )
        // Collects every document created during the recursive copy, in creation order, so that
        // rollback can find them.
        val created = mutableListOf<Uri>()
        return try {
            plan.map { (file, name) ->
                SavedOutput(
                    "${label(destination)}/$name",
                    null,
                    copyToDocument(file, root, name, file.canonicalFile, created),
                    file.isDirectory,
                )
            }
        } catch (failure: Exception) {
            // Roll back partially written documents, newest first.
            var cleanupFailed = false
            // Deleting in reverse removes nested files before the folders that contain them.
            created.asReversed().forEach {
                try {
                    if (!DocumentsContract.deleteDocument(resolver, it)) cleanupFailed = true
                } catch (cleanupFailure: Exception) {
                    cleanupFailed = true
                    failure.addSuppressed(cleanupFailure)
                }
            }
            // If cleanup fails, the original failure becomes the cause of a new IOException;
            // otherwise it is rethrown unchanged.
            if (cleanupFailed) {
                throw IOException(
                    "Saving failed. Some incomplete output could not be removed from the selected folder.",
                    failure,
                )
            }
            throw failure
        }
    }

    private fun copyToDocument(
        source: File,
        parent: Uri,
        name: String,
        sourceRoot: File,
        created: MutableList<Uri>,
    ): Uri {
        // sourceRoot is the canonical top-level entry and is passed down unchanged through the
        // recursion.
        OutputFiles.checkSource(source, sourceRoot)
        val existing = documentChildren(parent)
        // The parent is listed again just before creation, and any name clash that ignores case
        // aborts the save rather than letting the provider pick another name.
        check(existing.none { (_, existingName) -> existingName.equals(name, true) }) {
            "The destination changed while saving. Please try again."
        }
        val mime = if (source.isDirectory) DocumentsContract.Document.MIME_TYPE_DIR else mimeType(name)
        val document = DocumentsContract.createDocument(resolver, parent, mime, name)
            ?: throw IOException("Unable to create $name in the selected folder.")
        // This runs before the document is recorded in created, so a reused existing document is
        // never deleted by rollback.
        check(
            existing.none { (existingId, _) ->
                existingId == DocumentsContract.getDocumentId(document)
            },
        ) { "The document provider returned an existing file." }
        created += document
        // A renamed document is already recorded in created, so this failure makes rollback remove
        // it.
        check(documentName(document) == name) {
            "The document provider changed the file name. Please choose another folder."
        }
        if (source.isDirectory) {
            // Children keep their own names inside the new folder and share the same created list.
            OutputFiles.children(source).forEach { copyToDocument(it, document, it.name, sourceRoot, created) }
            return document
        }
        // Mode "wt" truncates the document before writing; a null stream becomes an IOException.
        resolver.openOutputStream(document, "wt")?.use { output ->
            FileInputStream(source).use { input -> OutputFiles.copy(input, output) }
        } ?: throw IOException("Unable to write $name in the selected folder.")
        return document
    }

    /**
     * Returns pairs of document id and display name; a null cursor is treated as an unreadable
     * folder.
     */
    private fun documentChildren(parent: Uri): List<Pair<String, String>> {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            parent,
            DocumentsContract.getDocumentId(parent),
        )
        val result = mutableListOf<Pair<String, String>>()
        resolver.query(
            children,
            arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) result += cursor.getString(0) to cursor.getString(1)
        } ?: throw IOException("Unable to read the selected folder.")
        return result
    }

    /**
     * Turns a tree URI into the document URI of the tree's root, which the query and create calls
     * need.
     */
    private fun treeDocument(uri: Uri): Uri =
        DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri))

    private fun documentName(uri: Uri): String? = resolver.query(
        uri,
        arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
        null,
        null,
        null,
    )?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    /**
     * Reads the _data path column; a missing row, a null value or any exception gives null.
     */
    private fun queryDownloadPath(uri: Uri): File? = runCatching {
        resolver.query(uri, arrayOf("_data"), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) File(cursor.getString(0)) else null
        }
    }.getOrNull()

    /**
     * Uses the lowercased extension, so Photo.JPG is looked up as jpg; unknown types fall back to
     * application/octet-stream.
     */
    private fun mimeType(name: String): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            name.substringAfterLast('.', "").lowercase(Locale.ROOT),
        ) ?: "application/octet-stream"

    /**
     * Always starts with primary external storage. Each path like
     * /storage/X/Android/data/<package>/files yields the root /storage/X.
     */
    private fun externalRoots(): List<File> {
        val roots = mutableListOf(Environment.getExternalStorageDirectory())
        // Derive each volume root from the app-specific directory <root>/Android/data/<package>/files.
        context.getExternalFilesDirs(null).filterNotNull().forEach { path ->
            val appDirectory = path.parentFile
            val dataDirectory = appDirectory?.parentFile
            val androidDirectory = dataDirectory?.parentFile
            if (
                appDirectory?.name == context.packageName &&
                dataDirectory?.name == "data" &&
                androidDirectory?.name == "Android"
            ) {
                androidDirectory?.parentFile?.let(roots::add)
            }
        }
        // From Android R onward, the StorageVolume directories are added as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.getSystemService(StorageManager::class.java)
                ?.storageVolumes?.mapNotNullTo(roots, StorageVolume::getDirectory)
        }
        // Roots are canonicalized so that isWithin compares real paths; entries that fail are
        // dropped, and duplicates are merged.
        return roots.mapNotNull { runCatching { it.canonicalFile }.getOrNull() }.distinct()
    }
}
