/*
 * Copies output files and folders into a local directory without overwriting anything already
 * there. publishLocal lists the folder's current names, then planNames gives each entry a free
 * name. copyLocal then walks each entry recursively, calling checkSource on every item and
 * recording everything it creates so that a failure can delete it all in reverse order. copy moves
 * the bytes and stops once the thread is interrupted.
 */
package com.brirorio.archive

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.util.Locale

internal object OutputFiles {
    /**
     * Matches a name ending in a dot and three or more digits, such as "data.zip.001", capturing
     * the base "data.zip" and the digits "001".
     */
    private val splitPart = Regex("^(.+)\\.(\\d{3,})$")

    @Throws(IOException::class)
    fun isWithin(file: File, directory: File): Boolean {
        // Canonical paths resolve ".", ".." and symbolic links, so the prefix test compares real
        // locations.
        val filePath = file.canonicalPath
        val directoryPath = directory.canonicalPath
        // Appending the separator keeps a sibling such as "/out2" from counting as inside "/out".
        return filePath == directoryPath || filePath.startsWith(directoryPath + File.separator)
    }

    @Throws(IOException::class)
    fun childWithin(root: File, relativePath: String): File? {
        // Absolute paths and ".." segments are rejected outright, and the containment check below
        // still catches links that resolve outside root.
        if (relativePath.startsWith('/') || relativePath.startsWith('\\')) return null
        if (relativePath.replace('\\', '/').split('/').any { it == ".." }) return null
        val child = File(root, relativePath).canonicalFile
        return child.takeIf { isWithin(it, root) }
    }

    /**
     * Sorting by name makes the copy order repeatable, and a null listing (not a folder, or
     * unreadable) becomes an IOException.
     */
    fun children(directory: File): List<File> =
        directory.listFiles()?.sortedBy { it.name } ?: throw IOException("Unable to read folder: ${directory.name}")

    @Throws(IOException::class)
    fun checkSource(source: File, root: File) {
        // This runs once per item, so a long recursive copy stops at the next file after an
        // interrupt.
        if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Saving was interrupted.")
        if (!isWithin(source, root) || (!source.isFile && !source.isDirectory)) {
            throw IOException("Unable to read output: ${source.name}")
        }
        // Refuse symbolic links before publication.
        if (source.canonicalFile != File(source.parentFile.canonicalFile, source.name)) {
            throw IOException("Symbolic links cannot be saved: ${source.name}")
        }
    }

    /**
     * Reserve names case-insensitively. Numbered split parts sharing a base name are grouped so
     * every part receives the same numeric suffix.
     */
    fun planNames(entries: List<File>, existing: Collection<String>): List<Pair<File, String>> {
        // Locale.ROOT lowercasing makes name comparison ignore case the same way on every device
        // locale.
        val occupied = existing.map { it.lowercase(Locale.ROOT) }.toMutableSet()
        val groups = linkedMapOf<String, MutableList<File>>()
        entries.forEach { entry ->
            val key = if (entry.isFile) {
                // Only regular files can join a split group, while directories and unnumbered
                // files each get their own "item:" key built from the full name.
                splitPart.matchEntire(entry.name)?.let { "split:${it.groupValues[1]}" } ?: "item:${entry.name}"
            } else {
                "item:${entry.name}"
            }
            // The linked map keeps groups in first-seen order, so the plan follows the input
            // order.
            groups.getOrPut(key) { mutableListOf() }.add(entry)
        }

        val planned = mutableListOf<Pair<File, String>>()
        groups.forEach { (key, members) ->
            if (key.startsWith("split:")) {
                val base = key.removePrefix("split:")
                var finalBase = base
                var collision = 0
                // For example, parts "a.zip.001" and "a.zip.002" with "a.zip" already present
                // become "a (1).zip.001" and "a (1).zip.002".
                while (groupOccupied(finalBase, occupied)) {
                    collision++
                    finalBase = numberedName(base, collision, directory = false)
                }
                members.forEach { file ->
                    val match = splitPart.matchEntire(file.name)!!
                    val name = "$finalBase.${match.groupValues[2]}"
                    planned += file to name
                    occupied += name.lowercase(Locale.ROOT)
                }
                // Reserving the bare base as well makes a later plain entry of that name get
                // numbered, so it stays apart from the parts.
                occupied += finalBase.lowercase(Locale.ROOT)
            } else {
                // An item key is the full name, so single() throws if entries repeats a name.
                val entry = members.single()
                var name = entry.name
                var collision = 0
                while (groupOccupied(name, occupied)) {
                    collision++
                    name = numberedName(entry.name, collision, entry.isDirectory)
                }
                planned += entry to name
                occupied += name.lowercase(Locale.ROOT)
            }
        }
        return planned
    }

    private fun groupOccupied(base: String, occupied: Set<String>): Boolean {
        val exact = base.lowercase(Locale.ROOT)
        // A base is also taken when an occupied name is a numbered part of it.
        return exact in occupied || occupied.any { splitPart.matchEntire(it)?.groupValues?.get(1) == exact }
    }

    private fun numberedName(name: String, index: Int, directory: Boolean): String {
        // Known compressed tar suffixes stay whole, so "x.tar.gz" becomes "x (2).tar.gz" rather
        // than "x.tar (2).gz".
        val compound = listOf(".tar.gz", ".tar.bz2", ".tar.xz", ".tar.lzma", ".tar.zst", ".tar.lz4", ".tar.sz")
            .firstOrNull { name.lowercase(Locale.ROOT).endsWith(it) }
        val splitAt = when {
            directory -> -1
            compound != null -> name.length - compound.length
            else -> name.lastIndexOf('.').takeIf { it > 0 } ?: -1
        }
        return if (splitAt < 0) "$name ($index)" else name.substring(0, splitAt) + " ($index)" + name.substring(splitAt)
    }

    fun publishLocal(entries: List<File>, directory: File): List<File> {
        val existing = children(directory).map { it.name }
        val targets = planNames(entries, existing)
        val created = mutableListOf<File>()
        try {
            return targets.map { (entry, name) ->
                val target = File(directory, name)
                // Each entry's own canonical path is the root that its contents must stay inside.
                copyLocal(entry, target, entry.canonicalFile, created)
                target
            }
        } catch (error: Exception) {
            var cleanupFailed = false
            // Reverse order removes files before their enclosing folders, because File.delete
            // removes only empty directories.
            created.asReversed().forEach { if (it.exists() && !it.delete()) cleanupFailed = true }
            if (cleanupFailed) {
                // If cleanup failed, the original error is kept as the cause; otherwise it is
                // rethrown unchanged.
                throw IOException("Saving failed. Some incomplete output could not be removed from the selected folder.", error)
            }
            throw error
        }
    }

    @Throws(IOException::class)
    private fun copyLocal(source: File, target: File, sourceRoot: File, created: MutableList<File>) {
        checkSource(source, sourceRoot)
        if (source.isDirectory) {
            // mkdir fails when the target exists, so an existing folder is never merged into.
            if (!target.mkdir()) throw IOException("Unable to create folder: ${target.name}")
            // A target is recorded only after its creation succeeds, so cleanup deletes only what
            // this copy made.
            created += target
            children(source).forEach { copyLocal(it, File(target, it.name), sourceRoot, created) }
        } else {
            if (!target.createNewFile()) throw IOException("A file already exists: ${target.name}")
            created += target
            // Both streams are closed even when copy throws.
            FileInputStream(source).use { input -> FileOutputStream(target).use { copy(input, it) } }
        }
    }

    @Throws(IOException::class)
    fun copy(input: InputStream, output: OutputStream) {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        // Interruption is checked before each read, and a read of zero bytes simply loops again.
        while (!Thread.currentThread().isInterrupted) {
            val read = input.read(buffer)
            if (read < 0) return
            output.write(buffer, 0, read)
        }
        // This is reached only when an interrupt ended the loop, and the partial file is left for
        // the caller's cleanup.
        throw InterruptedIOException("Saving was interrupted.")
    }
}
