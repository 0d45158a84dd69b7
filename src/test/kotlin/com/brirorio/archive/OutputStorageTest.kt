/*
 * Tests OutputStorage. resolveLocalFile maps file Uris to files, and publish moves a staging
 * folder's files into a local folder or a document tree. Each staging folder is a new temp
 * directory in the cache, and every file's content equals its own name. Later reads can therefore
 * tell which staged file landed under which numbered name. Tree destinations go through
 * TestDocumentsProvider installed on the same "out" folder used for local publishing.
 */
package com.brirorio.archive

import android.net.Uri
import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class OutputStorageTest {
    private val context = RuntimeEnvironment.getApplication()
    private val storage = OutputStorage(context)
    private val destination = File(Environment.getExternalStorageDirectory(), "out").apply { mkdirs() }

    /**
     * The prefix is only the start of the temp directory name, so each call gets a new folder.
     */
    private fun staging(vararg names: String) =
        Files.createTempDirectory(context.cacheDir.toPath(), "staging").toFile().apply { names.forEach { File(this, it).writeText(it) } }

    // A link among the output makes publishing fail after the first file was written.
    private fun failingStaging() = staging("a.txt").apply {
        Files.createSymbolicLink(File(this, "b.txt").toPath(), File(this, "a.txt").toPath())
    }

    @Test
    fun fileUrisResolveOnlyOnExternalStorage() {
        // A file in external storage resolves to its canonical file. One in the app's private
        // files directory gives null.
        val public = File(Environment.getExternalStorageDirectory(), "p.zip").apply { writeText("p") }
        val private = File(context.filesDir, "p.zip").apply { writeText("p") }
        assertEquals(public.canonicalFile, storage.resolveLocalFile(Uri.fromFile(public)))
        assertNull(storage.resolveLocalFile(Uri.fromFile(private)))
    }

    @Test
    fun localPublishNumbersClashesAndKeepsSplitPartsTogether() {
        // a.zip and r.txt already exist. The clash is numbered before the .zip, and both split
        // parts get the same number so they stay a set.
        File(destination, "a.zip").writeText("old")
        File(destination, "r.txt").writeText("old")
        val saved = storage.publish(staging("a.zip.001", "a.zip.002", "r.txt"), OutputDestination.Local(destination))
        assertEquals(listOf("a (1).zip.001", "a (1).zip.002", "r (1).txt"), saved.map { it.localFile!!.name })
        assertEquals("old", File(destination, "r.txt").readText())
        assertEquals("r.txt", File(destination, "r (1).txt").readText())
    }

    @Test
    fun localPublishRollsBackAndRefusesPrivateFolders() {
        // After the failure the destination is empty, so the file written before the link was
        // removed again.
        assertThrows(IOException::class.java) { storage.publish(failingStaging(), OutputDestination.Local(destination)) }
        assertEquals(emptyList<String>(), destination.list()!!.toList())
        // The app's private files directory is refused as a local destination with an
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { storage.publish(staging("a.txt"), OutputDestination.Local(context.filesDir)) }
    }

    @Test
    fun treePublishNumbersClashesAndRollsBack() {
        TestDocumentsProvider.install(destination)
        File(destination, "r.txt").writeText("old")
        val tree = OutputDestination.Tree(TestDocumentsProvider.treeUri())
        // The label joins the tree's display name "out" with the published file name.
        assertEquals(listOf("out/r (1).txt"), storage.publish(staging("r.txt"), tree).map { it.label })
        assertEquals("r.txt", File(destination, "r (1).txt").readText())
        assertThrows(IOException::class.java) { storage.publish(failingStaging(), tree) }
        // The failed publish leaves only the two files that were there before it.
        assertEquals(listOf("r (1).txt", "r.txt"), destination.list()!!.sorted())
    }
}
