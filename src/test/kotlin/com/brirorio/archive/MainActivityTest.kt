/*
 * Tests browsing and archive actions on the main screen. Each test builds fixtures in external
 * storage, often real archives made with ArchiveManager.createArchive through the archive helper.
 * It then launches the activity, taps a row, picks an action by label prefix from the list dialog
 * and calls awaitWork. Results are checked in the written files, the status text, the file rows
 * and the recent list. Picked documents and trees go through TestDocumentsProvider, and the
 * install test reads the intent that the activity started.
 */
package com.brirorio.archive

import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brirorio.archive.ArchiveManager.ArchiveSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val root: File get() = Environment.getExternalStorageDirectory()
    /**
     * 12 is the byte length of "hello world\n". The lambda opens a new stream each time it is
     * called.
     */
    private val hello = ArchiveSource("hello.txt", 12L) { "hello world\n".byteInputStream() }

    private fun archive(name: String, format: String, password: String? = null) =
        ArchiveManager.createArchive(listOf(hello), File(root, name), format, password)

    /**
     * Depth-first search returning the first EditText found, used to reach the password prompt's
     * field without knowing its id.
     */
    private fun View.editText(): EditText? =
        this as? EditText ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).editText() } }

    @Test
    fun startListsDirectoriesFirstAndBrowses() {
        // b.zip is newer and smaller, and c.txt is older and larger, so the sort button gives
        // visibly different orders. Folders stay first in every order.
        File(root, "a").mkdir()
        File(root, "b.zip").apply { writeBytes(ByteArray(10)); setLastModified(2_000_000L) }
        File(root, "c.txt").apply { writeBytes(ByteArray(100)); setLastModified(1_000_000L) }
        val activity = launch()
        assertEquals(listOf("a/", "b.zip", "c.txt"), activity.rows())
        assertTrue(activity.findViewById<TextView>(R.id.formats_row).text.contains("tar.gz"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.privacy_choices_text).visibility)
        val sort = activity.findViewById<View>(R.id.button_sort)
        sort.performClick()
        assertEquals(listOf("a/", "c.txt", "b.zip"), activity.rows())
        sort.performClick()
        assertEquals(listOf("a/", "b.zip", "c.txt"), activity.rows())
        // The folder is empty, so the empty text shows. Going up afterwards restores the three
        // root rows.
        activity.tapRow("a/")
        assertEquals(File(root, "a").absolutePath, activity.findViewById<TextView>(R.id.current_path).text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.empty_text).visibility)
        activity.findViewById<View>(R.id.button_up).performClick()
        assertEquals(3, activity.rows().size)
    }

    @Test
    fun extractsBesideTheArchiveWithoutOverwriting() {
        // hello.txt and a pack folder already exist, so extraction must pick numbered names
        // instead of overwriting them.
        archive("pack.zip", "zip")
        File(root, "hello.txt").writeText("mine")
        File(root, "pack").mkdir()
        val activity = launch()
        activity.tapRow("pack.zip")
        chooseInDialog("Extract here")
        activity.awaitWork()
        assertEquals("mine", File(root, "hello.txt").readText())
        assertEquals("hello world\n", File(root, "hello (1).txt").readText())
        assertEquals("Done. Extracted in ${root.absolutePath}", activity.status())
        // The ads tag logs that an interstitial was shown after the extraction finished.
        assertTrue(ShadowLog.getLogsForTag("PXLArchiveAds").any { it.msg == "Interstitial shown." })

        activity.tapRow("pack.zip")
        // chooseInDialog matches by prefix. The pack folder exists, so output goes to "pack (1)".
        chooseInDialog("Extract to pack/")
        activity.awaitWork()
        assertEquals("hello world\n", File(root, "pack (1)/hello.txt").readText())
        // The recent list holds the newest output first: the folder from this run, then the file
        // from the earlier one.
        val recent = activity.findViewById<ListView>(R.id.recent_list).adapter
        assertEquals(File(root, "pack (1)").absolutePath, recent.getItem(0))
        assertEquals(File(root, "hello (1).txt").absolutePath, recent.getItem(1))
    }

    @Test
    fun extractsANumberedSplitSet() {
        // A 100-byte volume limit splits even this small archive into two numbered parts. Tapping
        // the first part extracts the whole set into a folder named without the .zip.001 suffix.
        ArchiveManager.createArchive(listOf(hello), File(root, "set.zip"), "zip", splitVolumeBytes = 100L)
        val activity = launch()
        assertEquals(listOf("set.zip.001", "set.zip.002"), activity.rows())
        activity.tapRow("set.zip.001")
        chooseInDialog("Extract to set/")
        activity.awaitWork()
        assertEquals("hello world\n", File(root, "set/hello.txt").readText())
    }

    @Test
    fun viewsContentsAndTests() {
        // A directory source whose stream is empty.
        val folder = ArchiveSource("src", isDirectory = true) { "".byteInputStream() }
        ArchiveManager.createArchive(listOf(folder, hello), File(root, "pack.tar.gz"), "tar.gz")
        val activity = launch()
        activity.tapRow("pack.tar.gz")
        chooseInDialog("View contents")
        activity.awaitWork()
        val rows = latestDialog().listView.adapter
        // Folders are listed with a trailing slash, and files with their size in parentheses.
        assertEquals(listOf("src/", "hello.txt (12)"), (0 until rows.count).map { rows.getItem(it) })
        latestDialog().dismiss()
        activity.tapRow("pack.tar.gz")
        chooseInDialog("Test archive")
        activity.awaitWork()
        assertEquals("Done. 2 items: 1 files, 1 folders, 12 bytes", activity.status())
    }

    @Test
    fun asksForThePasswordAndReportsAWrongOne() {
        archive("secret.7z", "7z", "secret")
        val activity = launch()
        // Each round repeats extract here, which raises the password prompt again. After the wrong
        // password nothing is written and only the archive is listed.
        for (password in listOf("wrong", "secret")) {
            activity.tapRow("secret.7z")
            chooseInDialog("Extract here")
            activity.awaitWork()
            val prompt = latestDialog()
            prompt.window!!.decorView.editText()!!.setText(password)
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            activity.awaitWork()
            if (password == "wrong") {
                assertEquals("Wrong password", activity.status())
                assertEquals(listOf("secret.7z"), activity.rows())
            }
        }
        assertEquals("hello world\n", File(root, "hello.txt").readText())
    }

    @Test
    fun extractsAPickedDocumentIntoAPickedTree() {
        val documents = File(root.parentFile, "documents").apply { mkdirs() }
        ArchiveManager.createArchive(listOf(hello), File(documents, "remote.tar.xz"), "tar.xz")
        TestDocumentsProvider.install(documents)
        val activity = launch()
        activity.findViewById<View>(R.id.button_pick_archive).performClick()
        activity.answerPicker(TestDocumentsProvider.documentUri("remote.tar.xz"))
        chooseInDialog("Extract here")
        // Extracting a picked document starts a tree picker for the destination, which is answered
        // here.
        activity.answerPicker(TestDocumentsProvider.treeUri())
        activity.awaitWork()
        assertEquals("hello world\n", File(documents, "hello.txt").readText())
        assertEquals("Done. Extracted in documents", activity.status())
    }

    @Test
    fun installHandsTheBundleToTheSystem() {
        // A zip saved under an .apk name. The test only checks the intent handed to the system,
        // not any installation.
        archive("app.apk", "zip")
        val activity = launch()
        activity.tapRow("app.apk")
        chooseInDialog("Install")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The file is shared through the app's content Uri under an "external" path and not as a
        // file Uri. The next line checks the read grant.
        assertEquals("content://com.brirorio.archive.files/external/app.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
