/*
 * Maps every document id to a File under the installed folder: "root" names the folder itself, and
 * any other id is a slash-separated path relative to it. query, call and openFile all resolve
 * their Uri through file(), and query writes ids back in the same form, so ids round-trip. install
 * must run before any Uri is used, because the folder lives in a lateinit companion field shared
 * by all instances.
 */
package com.brirorio.archive

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import org.robolectric.Robolectric
import java.io.File

/**
 * A document tree over a real folder, standing for the system's documents provider in tests. It
 * answers DocumentsContract's queries and calls itself, as Robolectric's resolver cannot query a
 * DocumentsProvider.
 */
class TestDocumentsProvider : ContentProvider() {
    companion object {
        /**
         * The Uris built below and the registration in install all use this authority.
         */
        const val AUTHORITY = "com.brirorio.archive.test.documents"
        /**
         * Static, so a later install replaces the folder for every instance.
         */
        private lateinit var root: File

        fun install(folder: File) {
            root = folder
            Robolectric.setupContentProvider(TestDocumentsProvider::class.java, AUTHORITY)
        }

        fun treeUri(): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")

        fun documentUri(name: String): Uri = DocumentsContract.buildDocumentUri(AUTHORITY, name)
    }

    /**
     * The id "root" maps to the folder, and any other id is resolved relative to it, so "a/b.txt"
     * becomes root/a/b.txt.
     */
    private fun file(uri: Uri) = DocumentsContract.getDocumentId(uri).let { if (it == "root") root else File(root, it) }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // Child queries end in "children" and list the directory's files. The !! throws if that
        // document is not a directory.
        val files = if (uri.lastPathSegment == "children") file(uri).listFiles()!!.toList() else listOf(file(uri))
        val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID)
        return MatrixCursor(columns).apply {
            files.forEach { file ->
                addRow(columns.map {
                    when (it) {
                        // Written in the same relative, slash-separated form that file() reads
                        // back.
                        Document.COLUMN_DOCUMENT_ID -> if (file == root) "root" else file.relativeTo(root).invariantSeparatorsPath
                        Document.COLUMN_DISPLAY_NAME -> file.name
                        Document.COLUMN_SIZE -> file.length()
                        else -> null
                    }
                })
            }
        }
    }

    /**
     * The Uri always arrives in the extras under "uri". Any method other than delete is handled as
     * creating a child in the document that Uri names.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val uri = extras!!.getParcelable<Uri>("uri")!!
        if (method == "android:deleteDocument") {
            file(uri).deleteRecursively()
            return null
        }
        val created = File(file(uri), extras.getString(Document.COLUMN_DISPLAY_NAME)!!)
        // mkdir and createNewFile leave an existing entry in place, so a duplicate name gives a
        // Uri to the existing entry.
        if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) created.mkdir() else created.createNewFile()
        val id = created.relativeTo(root).invariantSeparatorsPath
        // The new document's Uri is built on the tree Uri, so later calls keep using the tree.
        return Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id)) }
    }

    /**
     * parseMode turns the mode string, such as "r" or "w", into file descriptor flags.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
