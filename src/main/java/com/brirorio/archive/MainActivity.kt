/*
 * Lets the user browse primary external storage and run archive jobs on what they tap, select or
 * pick through the system document pickers. Tapping a folder descends into it. Tapping an archive
 * or install bundle opens an action menu, and selection mode gathers files for a new archive built
 * through showCreateDialog. Every job goes through runArchiveTask on one background executor,
 * which also prompts for a password and retries. Jobs that write output do so into a cache staging
 * folder in publishStaged, and OutputStorage.publish then sends it to a destination from
 * withDestination: either a suggested local directory or a folder tree the user picks. The
 * top-level functions after the class keep the create dialog's encryption, split and compression
 * controls in line with the chosen format.
 */
package com.brirorio.archive

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

/**
 * The one screen: browses primary external storage and runs every archive job on what is tapped,
 * selected or picked, off the main thread, publishing output through OutputStorage.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Item for the encryption spinner; ArrayAdapter shows each item through toString, so the label
     * is what the user sees.
     */
    class EncryptionChoice(val label: String, val encryption: ArchiveManager.CreateEncryption) {
        override fun toString() = label
    }

    /**
     * A null bytes value means no splitting, unless custom is set; then the size comes from the
     * custom edit field, in megabytes.
     */
    class SplitChoice(val label: String, val bytes: Long?, val custom: Boolean = false) {
        override fun toString() = label
    }

    /**
     * Each comparator runs after DirectoriesFirstComparator in refreshList. The sort button steps
     * through the entries in ordinal order.
     */
    private enum class SortOrder(val labelRes: Int, val comparator: Comparator<File>) {
        NAME(R.string.sort_name, NameComparator()),
        SIZE(R.string.sort_size, SizeDescendingComparator()),
        DATE(R.string.sort_date, LastModifiedDescendingComparator())
    }

    /** An archive as a local file, or as a document that maps to no file. */
    private inner class ArchiveItem(val name: String, val file: File?, val uri: Uri?) {
        /**
         * A local file is handed over as it is; otherwise open() creates a fresh stream on every
         * call, so each attempt, including a password retry, reads from the start.
         */
        fun list(password: String?) =
            if (file != null) ArchiveManager.listArchive(file, name, password) else ArchiveManager.listArchive(open(), name, password)

        fun extract(destDir: File, password: String?, onEntry: (String) -> Unit) =
            if (file != null) ArchiveManager.extractArchive(file, name, destDir, password, onEntry)
            else ArchiveManager.extractArchive(open(), name, destDir, password, onEntry)

        fun test(password: String?) =
            if (file != null) ArchiveManager.testArchive(file, name, password) else ArchiveManager.testArchive(open(), name, password)

        /**
         * uri is only dereferenced when file is null, and every ArchiveItem built in this class
         * passes a uri in that case. A null stream becomes an IOException, which runArchiveTask
         * reports as a failure.
         */
        private fun open() = contentResolver.openInputStream(uri!!) ?: throw IOException("Unable to read $name")
    }

    private lateinit var outputStorage: OutputStorage
    private lateinit var ads: AdsController
    private lateinit var fileAdapter: ArrayAdapter<String>
    private lateinit var recentAdapter: ArrayAdapter<String>
    /**
     * A single thread, so jobs run one at a time in the order they are submitted; it is shut down
     * in onDestroy.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Also the ceiling for the up button: navigation never climbs above it.
     */
    private val storageRoot: File = Environment.getExternalStorageDirectory()
    private var currentDir = storageRoot
    private var sortOrder = SortOrder.NAME
    private var files: List<File> = emptyList()
    private var selecting = false
    /**
     * A linked set keeps tap order, so the first item tapped supplies the default archive name in
     * the archive-selected handler.
     */
    private val selected = linkedSetOf<File>()
    /**
     * Backs recentAdapter directly; showSaved prepends to it and then notifies the adapter.
     */
    private val recent = mutableListOf<String>()
    /**
     * Set by withDestination just before the tree picker launches and consumed once by pickTree; a
     * cancelled pick drops it without running it.
     */
    private var pendingTreeAction: ((Uri) -> Unit)? = null

    /**
     * The uri is null when the user backs out of the picker, and then nothing happens.
     */
    private val pickArchive = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(::openPickedArchive)
    }
    private val pickFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) createFromPicked(uris)
    }
    private val pickTree = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        val action = pendingTreeAction
        pendingTreeAction = null
        if (uri != null && action != null) {
            // Keeps read and write access to the chosen tree beyond this result, so OutputStorage
            // can write there later.
            contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            action(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemePreferences.applySavedMode(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        outputStorage = OutputStorage(this)

        fileAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf())
        findViewById<ListView>(R.id.file_list).apply {
            adapter = fileAdapter
            // position indexes into files, which refreshList fills in the same order as the
            // adapter rows.
            setOnItemClickListener { _, _, position, _ -> onFileTapped(files[position]) }
        }
        // Wraps the recent list itself rather than a copy, so rows added by showSaved appear once
        // the adapter is notified.
        recentAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, recent)
        findViewById<ListView>(R.id.recent_list).adapter = recentAdapter
        findViewById<TextView>(R.id.formats_row).text =
            getString(R.string.supported_formats, ArchiveManager.visibleExtractFormats.joinToString(", "))

        // Cycles through the entries by ordinal: NAME (0) becomes (0 + 1) % 3 = 1, SIZE; DATE (2)
        // becomes 3 % 3 = 0, NAME.
        findViewById<Button>(R.id.button_sort).setOnClickListener { button ->
            sortOrder = SortOrder.entries[(sortOrder.ordinal + 1) % SortOrder.entries.size]
            (button as Button).setText(sortOrder.labelRes)
            refreshList()
        }
        findViewById<View>(R.id.button_up).setOnClickListener {
            // At storageRoot, or when there is no parent, currentDir stays as it is; the list is
            // refreshed either way.
            if (currentDir != storageRoot) currentDir.parentFile?.let { currentDir = it }
            refreshList()
        }
        findViewById<View>(R.id.button_permission).setOnClickListener { requestStorageAccess() }
        findViewById<View>(R.id.button_pick_archive).setOnClickListener { pickArchive.launch(arrayOf("*/*")) }
        findViewById<View>(R.id.button_pick_files).setOnClickListener { pickFiles.launch(arrayOf("*/*")) }
        findViewById<View>(R.id.button_select_mode).setOnClickListener { setSelecting(true) }
        findViewById<View>(R.id.button_cancel_selection).setOnClickListener { setSelecting(false) }
        // Folders are expanded into their contents by sourcesOf. The delete callback removes each
        // selected item recursively, but showCreateDialog calls it only when its delete box is
        // ticked.
        findViewById<View>(R.id.button_archive_selected).setOnClickListener {
            val items = selected.toList()
            if (items.isEmpty()) {
                showStatus(getString(R.string.select_files_first))
            } else {
                showCreateDialog(items.flatMap(::sourcesOf), items.first().name, outputStorage.suggestedDirectory(items)) {
                    items.forEach { it.deleteRecursively() }
                }
            }
        }

        ads = AdsController(this, findViewById(R.id.privacy_choices_text))
        ads.initialize()
    }

    override fun onResume() {
        super.onResume()
        // Rechecked on every resume, so returning from the all-files-access settings screen hides
        // the button once access is granted.
        findViewById<View>(R.id.button_permission).visibility = if (hasStorageAccess()) View.GONE else View.VISIBLE
        refreshList()
    }

    override fun onDestroy() {
        worker.shutdown()
        super.onDestroy()
    }

    private fun hasStorageAccess(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android 11 onward the check is all-files access, not the runtime permission
            // used below that level.
            Environment.isExternalStorageManager(storageRoot)
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        }

    private fun requestStorageAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName")))
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                0
            )
        }
    }

    private fun refreshList() {
        // listFiles returns null when the folder cannot be read, for example without storage
        // access; orEmpty turns that into an empty list, and the empty text is then shown.
        files = currentDir.listFiles().orEmpty().sortedWith(DirectoriesFirstComparator().then(sortOrder.comparator))
        fileAdapter.clear()
        // Row labels carry a check mark when selected and a trailing slash for folders; a selected
        // folder named docs shows as "✓ docs/".
        fileAdapter.addAll(files.map { (if (it in selected) "✓ " else "") + it.name + (if (it.isDirectory) "/" else "") })
        findViewById<TextView>(R.id.current_path).text = currentDir.absolutePath
        findViewById<View>(R.id.empty_text).visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * The selection is cleared both when entering and when leaving selection mode.
     */
    private fun setSelecting(on: Boolean) {
        selecting = on
        selected.clear()
        updateSelectionBar()
        refreshList()
    }

    private fun updateSelectionBar() {
        findViewById<View>(R.id.selection_bar).visibility = if (selecting) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.selection_count).text = getString(R.string.selected_count, selected.size)
    }

    private fun onFileTapped(file: File) {
        when {
            selecting -> {
                // Toggles the file: remove returns false when it was absent, and the file is then
                // added.
                if (!selected.remove(file)) selected += file
                updateSelectionBar()
                refreshList()
            }
            file.isDirectory -> {
                currentDir = file
                refreshList()
            }
            // Only names accepted by one of these checks get a menu; taps on other files are
            // ignored.
            ArchiveManager.isArchiveName(file.name) || ArchiveManager.isInstallBundle(file.name) ->
                showArchiveActions(ArchiveItem(file.name, file, null))
        }
    }

    private fun openPickedArchive(uri: Uri) {
        val file = outputStorage.resolveLocalFile(uri)
        // When the uri maps to a local file, that file is used; otherwise the document's display
        // name is queried and the item reads through the uri.
        showArchiveActions(if (file != null) ArchiveItem(file.name, file, null) else ArchiveItem(queryDocument(uri).first, null, uri))
    }

    private fun showArchiveActions(item: ArchiveItem) {
        // The dialog's which index selects from this same list, so labels and handlers stay paired
        // by order.
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        if (ArchiveManager.isArchiveName(item.name)) {
            val folder = ArchiveManager.stripArchiveExtension(item.name)
            actions += getString(R.string.view_contents) to { viewContents(item, null) }
            actions += getString(R.string.extract_here) to { extract(item, null) }
            actions += getString(R.string.extract_to_named_folder, folder) to { extract(item, folder) }
            actions += getString(R.string.test_archive) to { test(item, null) }
        }
        // Installing needs a File for FileProvider, so a picked document that does not map to a
        // file gets no install action. A name that passes both checks gets both sets of actions.
        if (item.file != null && ArchiveManager.isInstallBundle(item.name)) {
            actions += getString(R.string.apk_install) to { install(item.file) }
        }
        AlertDialog.Builder(this)
            .setTitle(item.name)
            .setItems(actions.map { it.first }.toTypedArray()) { _, which -> actions[which].second() }
            .show()
    }

    private fun viewContents(item: ArchiveItem, password: String?) {
        // The retry calls viewContents again with the entered password, which lists the archive
        // again from scratch.
        runArchiveTask(password, { pw, _ -> item.list(pw) }, { retry -> viewContents(item, retry) }) { entries ->
            showStatus(getString(R.string.operation_completed))
            AlertDialog.Builder(this)
                .setTitle(item.name)
                .setItems(entries.map { if (it.isDirectory) "${it.name.trimEnd('/')}/" else "${it.name} (${it.size})" }.toTypedArray(), null)
                .setPositiveButton(R.string.ok, null)
                .show()
        }
    }

    private fun test(item: ArchiveItem, password: String?) {
        runArchiveTask(password, { pw, _ -> item.test(pw) }, { retry -> test(item, retry) }) { summary ->
            showStatus(
                getString(R.string.operation_completed) + " " +
                    getString(R.string.items_count, summary.entries, summary.files, summary.directories) + ", " +
                    getString(R.string.bytes_count, summary.bytes)
            )
        }
    }

    private fun extract(item: ArchiveItem, folder: String?) {
        // Only a local archive gets a suggested directory; a picked document that does not map to
        // a file always leads to the folder-tree picker.
        withDestination(item.file?.let { outputStorage.suggestedDirectory(listOf(it)) }) { destination ->
            extractTo(item, folder, destination, null)
        }
    }

    /**
     * The destination is chosen once; a password retry reuses it, so the user is not asked again.
     * A non-null folder makes extraction go into staging/folder, so the published output sits
     * inside that subfolder.
     */
    private fun extractTo(item: ArchiveItem, folder: String?, destination: OutputDestination, password: String?) {
        runArchiveTask(password, { pw, onEntry ->
            publishStaged(destination) { staging -> item.extract(if (folder == null) staging else File(staging, folder), pw, onEntry) }
        }, { retry -> extractTo(item, folder, destination, retry) }) { saved ->
            showSaved(getString(R.string.extracted_in, outputStorage.label(destination)), saved)
        }
    }

    private fun install(file: File) {
        // The authority is built from the package name; the content uri grants the installer read
        // access without exposing a file path.
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
        startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    private fun createFromPicked(uris: List<Uri>) {
        // local has the same order and length as uris, so zip pairs each uri with its resolved
        // file.
        val local = uris.map { outputStorage.resolveLocalFile(it) }
        val sources = uris.zip(local).flatMap { (uri, file) ->
            if (file != null) {
                sourcesOf(file)
            } else {
                // The size is -1 when the provider reports none.
                val (name, size) = queryDocument(uri)
                listOf(ArchiveManager.ArchiveSource(name, size) {
                    contentResolver.openInputStream(uri) ?: throw IOException("Unable to read $name")
                })
            }
        }
        // A suggestion is made only when every picked uri maps to a local file; otherwise the user
        // chooses a folder tree. uris is non-empty here because of the check in pickFiles.
        val suggested = if (local.all { it != null }) outputStorage.suggestedDirectory(local.filterNotNull()) else null
        showCreateDialog(sources, local.first()?.name ?: sources.first().name, suggested) {
            // The delete callback removes local files recursively and deletes documents through
            // their provider.
            uris.zip(local).forEach { (uri, file) ->
                if (file != null) file.deleteRecursively() else DocumentsContract.deleteDocument(contentResolver, uri)
            }
        }
    }

    // A file becomes one source; a folder becomes itself and its contents, named relative to its
    // parent so the archive keeps the folder.
    private fun sourcesOf(file: File): List<ArchiveManager.ArchiveSource> =
        file.walkTopDown().map { item ->
            val name = item.relativeTo(file.parentFile ?: file).invariantSeparatorsPath
            // Names come from walkTopDown, which yields a folder before its contents: for a docs
            // folder holding a.txt, the results are "docs" and then "docs/a.txt". A folder becomes
            // an empty directory entry.
            if (item.isDirectory) {
                ArchiveManager.ArchiveSource(name, 0L, isDirectory = true) { ByteArrayInputStream(ByteArray(0)) }
            } else {
                // The length is read now, while the stream is opened only when the archiver
                // invokes the lambda.
                ArchiveManager.ArchiveSource(name, item.length()) { item.inputStream() }
            }
        }.toList()

    /**
     * Column 0 is the display name and column 1 the size. A null size becomes -1; with no cursor
     * or no row, the name falls back to the uri's last path segment, or "file".
     */
    private fun queryDocument(uri: Uri): Pair<String, Long> =
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) to (if (it.isNull(1)) -1L else it.getLong(1)) else null
        } ?: ((uri.lastPathSegment ?: "file") to -1L)

    /**
     * The encryption spinner's position indexes this list, so its first item is the default
     * selection. Formats other than zip and 7z get no choices.
     */
    internal fun encryptionChoices(format: String): List<EncryptionChoice> = when (format) {
        "zip" -> listOf(
            EncryptionChoice("AES-256", ArchiveManager.CreateEncryption.ZIP_AES_256),
            EncryptionChoice("AES-128", ArchiveManager.CreateEncryption.ZIP_AES_128),
            EncryptionChoice("ZipCrypto", ArchiveManager.CreateEncryption.ZIP_STANDARD)
        )
        "7z" -> listOf(EncryptionChoice("AES-256", ArchiveManager.CreateEncryption.SEVEN_Z_AES_256))
        else -> emptyList()
    }

    private fun showCreateDialog(
        sources: List<ArchiveManager.ArchiveSource>,
        firstName: String,
        suggested: File?,
        deleteSources: () -> Unit
    ) {
        val view = layoutInflater.inflate(R.layout.dialog_create_archive, null)
        val nameEdit = view.findViewById<EditText>(R.id.edit_archive_name)
        val formatSpinner = view.findViewById<Spinner>(R.id.spinner_format)
        val encryptionSection = view.findViewById<LinearLayout>(R.id.section_encryption)
        val passwordEdit = view.findViewById<EditText>(R.id.edit_password)
        val encryptionSpinner = view.findViewById<Spinner>(R.id.spinner_encryption)
        val splitLabel = view.findViewById<TextView>(R.id.label_split_archive)
        val splitSpinner = view.findViewById<Spinner>(R.id.spinner_split_volume)
        val splitCustomEdit = view.findViewById<EditText>(R.id.edit_split_custom)
        val levelText = view.findViewById<TextView>(R.id.text_level)
        val seek = view.findViewById<SeekBar>(R.id.seek_compression)
        val deleteCheck = view.findViewById<CheckBox>(R.id.check_delete_source)

        // The name is pre-filled without its archive extension, so "photos.tar.zst" becomes
        // "photos".
        nameEdit.setText(ArchiveManager.stripArchiveExtension(firstName))
        // Sizes are binary: 10 MB is 10 × 1,048,576 = 10,485,760 bytes, and "4 GB" is 4096 ×
        // 1,048,576 = 4,294,967,296 bytes.
        val splitChoices = listOf(
            SplitChoice(getString(R.string.split_none), null),
            SplitChoice("10 MB", 10L * MEGABYTE),
            SplitChoice("100 MB", 100L * MEGABYTE),
            SplitChoice("700 MB", 700L * MEGABYTE),
            SplitChoice("4 GB", 4096L * MEGABYTE),
            SplitChoice(getString(R.string.split_custom), null, custom = true)
        )
        // A mutable holder shared with the refresh listener and with updateEncryptionUi; the OK
        // handler reads element at click time, so it sees the list for the format selected last.
        val encryptionChoices = Ref.ObjectRef<List<EncryptionChoice>>().apply { element = emptyList() }
        formatSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, ArchiveManager.createFormats)
        splitSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, splitChoices)
        seek.progress = ArchiveManager.DEFAULT_CREATE_COMPRESSION_LEVEL
        seek.setOnSeekBarChangeListener(CompressionLevelListener(levelText, this, seek))
        // Shows the starting level once, before the listener reports any change.
        updateLevelText(levelText, this, seek)
        val refresh = CreateOptionsRefreshListener(
            encryptionChoices, encryptionSection, passwordEdit, encryptionSpinner, this, formatSpinner,
            splitLabel, splitSpinner, splitCustomEdit, splitChoices, levelText, seek
        )
        formatSpinner.onItemSelectedListener = refresh
        splitSpinner.onItemSelectedListener = SplitVisibilityListener(splitCustomEdit, splitChoices, formatSpinner)
        // Called once by hand with the current position, so the options are set for the initial
        // format without waiting for a selection event.
        refresh.onItemSelected(formatSpinner, null, formatSpinner.selectedItemPosition, 0L)

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.create_archive)
            .setView(view)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(R.string.cancel, null)
            .show()
        // Set after show() so that a refused name or size keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The OK handler replaces the default one, which would dismiss the dialog. A refused
            // name or split size therefore returns early and leaves the dialog open with an error
            // on the field.
            val name = nameEdit.text.toString().trim()
            if (name.isEmpty() || name.contains('/')) {
                nameEdit.error = getString(R.string.invalid_name)
                return@setOnClickListener
            }
            val format = selectedFormat(formatSpinner)
            // A split picked earlier is ignored when the current format cannot split, even though
            // the spinner still holds that position.
            val split = splitChoices[splitSpinner.selectedItemPosition].takeIf { ArchiveManager.supportsSplitOnCreate(format) }
            val splitBytes = if (split?.custom == true) {
                // Only whole positive megabytes are accepted: "25" gives 25 × 1,048,576 =
                // 26,214,400 bytes, while "0", "-3", "1.5" or a blank field show the error.
                splitCustomEdit.text.toString().toLongOrNull()?.takeIf { it > 0 }?.times(MEGABYTE) ?: run {
                    splitCustomEdit.error = getString(R.string.invalid_split_size)
                    return@setOnClickListener
                }
            } else {
                split?.bytes
            }
            // The password is null when the field is empty or the format takes no password.
            val password = passwordEdit.text.toString().takeIf { it.isNotEmpty() && ArchiveManager.supportsPasswordOnCreate(format) }
            // getOrNull covers an empty choice list, for formats without encryption, and a spinner
            // with no selection; either way DEFAULT is used.
            val encryption = encryptionChoices.element.getOrNull(encryptionSpinner.selectedItemPosition)?.encryption
                ?: ArchiveManager.CreateEncryption.DEFAULT
            val level = seek.progress
            val delete = deleteCheck.isChecked
            // All inputs are read before dismissing, and the background job captures these values
            // instead of the views.
            dialog.dismiss()
            // No password is passed and the retry does nothing, since creating an archive does not
            // depend on an existing password.
            withDestination(suggested) { destination ->
                runArchiveTask(null, { _, _ ->
                    publishStaged(destination) { staging ->
                        val output = File(staging, "$name.${ArchiveManager.outputExtension(format)}")
                        ArchiveManager.createArchive(sources, output, format, password, level, splitBytes, encryption)
                    }.also { if (delete) deleteSources() }
                }, {}) { saved ->
                    if (selecting) setSelecting(false)
                    showSaved(getString(R.string.created_in, outputStorage.label(destination)), saved)
                }
            }
        }
    }

    // Writes output into a fresh staging folder in the cache, publishes it and removes the folder.
    private fun publishStaged(destination: OutputDestination, write: (File) -> Unit): List<SavedOutput> {
        // A random name gives each job its own empty folder under the app cache.
        val staging = File(cacheDir, "staging-${UUID.randomUUID()}").apply { mkdirs() }
        try {
            write(staging)
            // Publishing happens inside the try, so the finally block removes staging only after
            // publish returns. If write or publish throws, staging is still removed and the
            // exception reaches runArchiveTask.
            return outputStorage.publish(staging, destination)
        } finally {
            staging.deleteRecursively()
        }
    }

    private fun withDestination(suggested: File?, action: (OutputDestination) -> Unit) {
        if (suggested != null) {
            // A local destination runs at once; a tree destination runs later, from pickTree, and
            // a cancelled pick runs nothing and shows no status.
            action(OutputDestination.Local(suggested))
        } else {
            pendingTreeAction = { action(OutputDestination.Tree(it)) }
            pickTree.launch(null)
        }
    }

    // Runs an archive operation off the main thread with the progress overlay up. A missing
    // password is asked for and the operation retried with it; a failure after a password was
    // given reports that password as wrong.
    private fun <T> runArchiveTask(
        password: String?,
        task: (String?, (String) -> Unit) -> T,
        retry: (String) -> Unit,
        onSuccess: (T) -> Unit
    ) {
        val progressText = findViewById<TextView>(R.id.progress_text)
        progressText.setText(R.string.processing)
        findViewById<View>(R.id.progress_overlay).visibility = View.VISIBLE
        worker.execute {
            // onEntry posts each entry name to the UI thread. runCatching catches any exception
            // from the task, but onSuccess runs outside it, on the UI thread.
            val result = runCatching { task(password) { entry -> runOnUiThread { progressText.text = entry } } }
            runOnUiThread {
                findViewById<View>(R.id.progress_overlay).visibility = View.GONE
                result.onSuccess {
                    onSuccess(it)
                    ads.showAfterSuccessfulArchiveOperation()
                }.onFailure { error ->
                    when {
                        // With no password given, a PasswordRequiredException opens the prompt.
                        // Once a password was given, any failure is reported as a wrong password.
                        // Anything else shows the exception's message, or its class name when
                        // there is none.
                        error is ArchiveManager.PasswordRequiredException -> askPassword(retry)
                        password != null -> showStatus(getString(R.string.password_invalid))
                        else -> showStatus(getString(R.string.operation_failed, error.message ?: error.javaClass.simpleName))
                    }
                    // Refreshed so the listing shows whatever the failed job left on disk.
                    refreshList()
                }
            }
        }
    }

    private fun askPassword(retry: (String) -> Unit) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setHint(R.string.enter_password)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.ask_password)
            .setView(input)
            .setPositiveButton(R.string.ok) { _, _ -> retry(input.text.toString()) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showSaved(message: String, saved: List<SavedOutput>) {
        showStatus(getString(R.string.operation_completed) + " " + message)
        // Inserted at index 0, so the newest batch sits on top, keeping its own order.
        recent.addAll(0, saved.map { it.label })
        recentAdapter.notifyDataSetChanged()
        refreshList()
    }

    private fun showStatus(message: String) {
        findViewById<TextView>(R.id.status_text).text = message
    }

    private companion object {
        const val MEGABYTE = 1024L * 1024L
    }
}

/**
 * Falls back to the first create format when the spinner has no selection.
 */
internal fun selectedFormat(formatSpinner: Spinner): String =
    formatSpinner.selectedItem as? String ?: ArchiveManager.createFormats.first()

internal fun updateEncryptionUi(
    currentEncryptionChoices: Ref.ObjectRef<List<MainActivity.EncryptionChoice>>,
    encryptionSection: LinearLayout,
    passwordEdit: EditText,
    encryptionSpinner: Spinner,
    activity: MainActivity,
    formatSpinner: Spinner
) {
    val format = selectedFormat(formatSpinner)
    val supported = ArchiveManager.supportsPasswordOnCreate(format)
    // When the format takes no password, the section is hidden and the password is emptied.
    encryptionSection.visibility = if (supported) View.VISIBLE else View.GONE
    if (!supported) passwordEdit.setText("")
    // The holder gets the new list before the adapter is replaced, so the spinner position and the
    // list the OK handler reads describe the same choices.
    currentEncryptionChoices.element = activity.encryptionChoices(format)
    encryptionSpinner.adapter =
        ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, currentEncryptionChoices.element)
}

internal fun updateSplitUi(
    splitLabel: TextView,
    splitSpinner: Spinner,
    splitCustomEdit: EditText,
    splitChoices: List<MainActivity.SplitChoice>,
    formatSpinner: Spinner
) {
    val supported = ArchiveManager.supportsSplitOnCreate(selectedFormat(formatSpinner))
    splitLabel.visibility = if (supported) View.VISIBLE else View.GONE
    splitSpinner.visibility = if (supported) View.VISIBLE else View.GONE
    // Runs the split spinner's own visibility logic for its current position, so the custom size
    // field follows a change of format as well as a change of split choice.
    SplitVisibilityListener(splitCustomEdit, splitChoices, formatSpinner)
        .onItemSelected(splitSpinner, null, splitSpinner.selectedItemPosition, 0L)
}

// Formats without a level are held at the default, the only level that createArchive takes for them.
internal fun updateCompressionUi(levelText: TextView, seek: SeekBar, formatSpinner: Spinner) {
    val supported = ArchiveManager.supportsCompressionLevelOnCreate(selectedFormat(formatSpinner))
    // Disabling the level controls leaves them showing the default level that this sets.
    if (!supported) seek.progress = ArchiveManager.DEFAULT_CREATE_COMPRESSION_LEVEL
    seek.isEnabled = supported
    levelText.isEnabled = supported
}

internal fun updateLevelText(levelText: TextView, activity: MainActivity, seek: SeekBar) {
    levelText.text = activity.getString(R.string.compression_level, seek.progress)
}
