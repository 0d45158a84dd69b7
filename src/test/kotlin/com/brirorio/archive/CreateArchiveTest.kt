/*
 * Tests the archive-creation flow on the main screen under Robolectric. Each test writes fixtures
 * into external storage, launches MainActivity and selects rows in select mode. It then opens the
 * create dialog, changes its format-dependent controls and confirms. Finally it checks the created
 * files with ArchiveManager.listArchive. The AlertDialog helpers change the format spinner, check
 * visibility, and press the positive button and then wait through awaitWork until the progress
 * overlay is gone. The last test skips the file list and goes through the system pickers, which
 * TestDocumentsProvider answers.
 */
package com.brirorio.archive

import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CreateArchiveTest {
    /**
     * A getter, so the storage directory is looked up at each use instead of once when the test
     * instance is built.
     */
    private val root: File get() = Environment.getExternalStorageDirectory()

    private fun AlertDialog.chooseFormat(format: String) {
        // indexOf gives -1 for a format missing from createFormats. Idling the main looper runs
        // any selection callback queued there, so the dialog has reacted before the caller
        // asserts.
        findViewById<Spinner>(R.id.spinner_format)!!.setSelection(ArchiveManager.createFormats.indexOf(format))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * True only for VISIBLE, so INVISIBLE and GONE both count as hidden. The !! throws if the
     * dialog has no view with that id.
     */
    private fun AlertDialog.visible(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

    /**
     * awaitWork returns at its first check once the progress overlay is GONE, so this only waits
     * when the click actually started work.
     */
    private fun AlertDialog.confirm(activity: MainActivity) {
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        activity.awaitWork()
    }

    /**
     * Labels must match rows exactly as the list shows them, for example "photos/" for a folder.
     * The dialog returned is whichever one was shown last.
     */
    private fun selectAndOpenDialog(activity: MainActivity, vararg labels: String): AlertDialog {
        activity.findViewById<View>(R.id.button_select_mode).performClick()
        labels.forEach { activity.tapRow(it) }
        activity.findViewById<View>(R.id.button_archive_selected).performClick()
        return latestDialog()
    }

    @Test
    fun createsAZipOfTheSelectionBesideIt() {
        // photos.zip already exists, so the archive named after the photos folder has to be
        // numbered "photos (1).zip".
        File(root, "photos").mkdir()
        File(root, "photos/p1.txt").writeText("one")
        File(root, "a.txt").writeText("alpha")
        File(root, "photos.zip").writeText("taken")
        val activity = launch()
        // Pressing archive with nothing selected only sets the status and opens no dialog.
        activity.findViewById<View>(R.id.button_archive_selected).performClick()
        assertEquals("Select files first", activity.status())
        activity.findViewById<View>(R.id.button_select_mode).performClick()
        // Tapping toggles selection, and a selected row is relabelled with "✓ ". Trace: photos/
        // and a.txt make 2 selected, tapping "✓ a.txt" drops back to 1, and tapping "a.txt"
        // selects it again.
        activity.tapRow("photos/")
        activity.tapRow("a.txt")
        activity.tapRow("✓ a.txt")
        assertEquals("1 selected", activity.findViewById<TextView>(R.id.selection_count).text)
        activity.tapRow("a.txt")
        activity.findViewById<View>(R.id.button_archive_selected).performClick()
        val dialog = latestDialog()
        // The default name comes from the first selected item, the folder, with no extension.
        assertEquals("photos", dialog.findViewById<EditText>(R.id.edit_archive_name)!!.text.toString())
        // With delete source checked, the folder and a.txt are gone afterwards, which leaves only
        // the two zips in the list.
        dialog.findViewById<CheckBox>(R.id.check_delete_source)!!.isChecked = true
        dialog.confirm(activity)
        assertEquals("Done. Created in ${root.absolutePath}", activity.status())
        val created = File(root, "photos (1).zip")
        // Entries follow the selection order: the folder entry, then its contents, then the later
        // pick.
        assertEquals(listOf("photos/", "photos/p1.txt", "a.txt"), ArchiveManager.listArchive(created).map { it.name })
        assertEquals(listOf("photos (1).zip", "photos.zip"), activity.rows())
        // Finishing the work also leaves select mode.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.selection_bar).visibility)
    }

    @Test
    fun dialogFollowsTheFormat() {
        File(root, "a.txt").writeText("alpha")
        val activity = launch()
        val dialog = selectAndOpenDialog(activity, "a.txt")
        val seek = dialog.findViewById<SeekBar>(R.id.seek_compression)!!
        // With the default zip format, encryption, split volumes and compression level are all
        // available.
        assertTrue(dialog.visible(R.id.section_encryption) && dialog.visible(R.id.spinner_split_volume) && seek.isEnabled)
        seek.progress = 9
        assertEquals("Compression level: 9", dialog.findViewById<TextView>(R.id.text_level)!!.text)
        // tar has no compression level, so the bar is disabled and reset to 5, and the encryption
        // and split controls are hidden.
        dialog.chooseFormat("tar")
        assertFalse(dialog.visible(R.id.section_encryption) || dialog.visible(R.id.label_split_archive) || seek.isEnabled)
        assertEquals(5, seek.progress)
        // 7z brings encryption and splitting back, but the encryption spinner offers a single
        // choice.
        dialog.chooseFormat("7z")
        assertTrue(dialog.visible(R.id.section_encryption) && dialog.visible(R.id.label_split_archive))
        assertEquals(1, dialog.findViewById<Spinner>(R.id.spinner_encryption)!!.adapter.count)
        // Entry 5 of the split spinner is the custom size. The next test shows that the value is
        // in MiB, since "1" gives 1,048,576-byte volumes.
        dialog.findViewById<Spinner>(R.id.spinner_split_volume)!!.setSelection(5)
        shadowOf(Looper.getMainLooper()).idle()
        val custom = dialog.findViewById<EditText>(R.id.edit_split_custom)!!
        assertTrue(dialog.visible(R.id.edit_split_custom))
        // Clicking directly instead of through confirm. A rejected value sets an error on the
        // field and keeps the dialog open.
        custom.setText("0")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Enter a split size above zero", custom.error)
        // A name of only blanks is rejected the same way.
        dialog.findViewById<EditText>(R.id.edit_archive_name)!!.setText(" ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Enter a valid name", dialog.findViewById<EditText>(R.id.edit_archive_name)!!.error)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun createsEncryptedAndSplitArchivesFromTheDialog() {
        // Random bytes barely compress, so 1,500,000 of them still exceed a 1 MiB volume. The
        // fixed seed keeps the data identical on every run.
        File(root, "big.bin").writeBytes(java.util.Random(3).let { random -> ByteArray(1_500_000).also(random::nextBytes) })
        val activity = launch()
        var dialog = selectAndOpenDialog(activity, "big.bin")
        dialog.chooseFormat("7z")
        dialog.findViewById<EditText>(R.id.edit_password)!!.setText("pw")
        dialog.confirm(activity)
        // Even listing fails without the password, so the entry names are protected as well as the
        // data.
        assertThrows(ArchiveManager.PasswordRequiredException::class.java) { ArchiveManager.listArchive(File(root, "big.7z")) }
        assertEquals(1_500_000L, ArchiveManager.listArchive(File(root, "big.7z"), password = "pw").single().size)

        // The dialog opens on zip again, so this run writes big.zip.* and does not clash with
        // big.7z.
        dialog = selectAndOpenDialog(activity, "big.bin")
        dialog.findViewById<Spinner>(R.id.spinner_split_volume)!!.setSelection(5)
        shadowOf(Looper.getMainLooper()).idle()
        dialog.findViewById<EditText>(R.id.edit_split_custom)!!.setText("1")
        dialog.confirm(activity)
        // A custom size of 1 makes the first volume exactly 1,048,576 bytes, and the remaining
        // data goes into .002.
        assertEquals(1_048_576L, File(root, "big.zip.001").length())
        assertTrue(File(root, "big.zip.002").isFile)
        // Listing from the first part reads across the whole numbered set and finds the one
        // full-size entry.
        assertEquals(1_500_000L, ArchiveManager.listArchive(File(root, "big.zip.001")).single().size)
    }

    @Test
    fun createsFromPickedDocumentsIntoAPickedTree() {
        // The documents folder is a sibling of the storage root, so it can only be reached through
        // the provider.
        val documents = File(root.parentFile, "documents").apply { mkdirs() }
        File(documents, "x.txt").writeText("ex")
        File(documents, "y.txt").writeText("why")
        TestDocumentsProvider.install(documents)
        val activity = launch()
        activity.findViewById<View>(R.id.button_pick_files).performClick()
        // Two Uris reach the activity as clip data. Accepting the dialog then starts a second
        // picker, which asks for the destination tree.
        activity.answerPicker(TestDocumentsProvider.documentUri("x.txt"), TestDocumentsProvider.documentUri("y.txt"))
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        activity.answerPicker(TestDocumentsProvider.treeUri())
        activity.awaitWork()
        // For a tree the status shows the folder's name, not a path, and the archive is named
        // after the first picked document.
        assertEquals("Done. Created in documents", activity.status())
        assertEquals(listOf("x.txt", "y.txt"), ArchiveManager.listArchive(File(documents, "x.zip")).map { it.name })
    }
}
