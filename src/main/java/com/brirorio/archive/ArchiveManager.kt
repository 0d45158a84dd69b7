/*
 * Lists, extracts, tests and creates archives, choosing the format from the file name rather than
 * from the file's contents. Stream inputs are first copied to a temporary file, and numbered split
 * parts are joined into one temporary file. Each public entry point then dispatches on
 * normalizedFormat to a routine for the container, such as zip4j, commons-compress, junrar, or the
 * hand-written ISO 9660 and RPM readers. Every extracted entry name passes through
 * sanitizeEntryName and safeChild before a file is written, and extraction returns an
 * ArchiveSummary of counts and bytes. Creation validates the password, level and split options,
 * writes through createArchiveInternal, and can then cut the result into numbered parts. Encrypted
 * inputs opened without a password raise PasswordRequiredException.
 */
package com.brirorio.archive

import com.github.junrar.Archive
import com.github.junrar.rarfile.FileHeader
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.CompressionLevel
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.ArchiveStreamFactory
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.archivers.sevenz.SevenZHeaderEncryptor
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.brotli.BrotliCompressorInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.apache.commons.compress.compressors.deflate.DeflateCompressorInputStream
import org.apache.commons.compress.compressors.deflate.DeflateCompressorOutputStream
import org.apache.commons.compress.compressors.deflate64.Deflate64CompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorInputStream
import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorOutputStream
import org.apache.commons.compress.compressors.lzma.LZMACompressorInputStream
import org.apache.commons.compress.compressors.lzma.LZMACompressorOutputStream
import org.apache.commons.compress.compressors.snappy.FramedSnappyCompressorInputStream
import org.apache.commons.compress.compressors.snappy.FramedSnappyCompressorOutputStream
import org.apache.commons.compress.compressors.snappy.SnappyCompressorInputStream
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream
import org.apache.commons.compress.compressors.z.ZCompressorInputStream
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorInputStream
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorOutputStream
import org.tukaani.xz.LZMA2Options
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.zip.CRC32

object ArchiveManager {
    /**
     * One input item for createArchive. A size of -1 means unknown, and the 7z and tar writers
     * then read the whole stream just to count its bytes. openStream must return a fresh stream on
     * every call, because createSevenZip opens it once to count and again to write when size is
     * unknown.
     */
    data class ArchiveSource(
        val name: String,
        val size: Long = -1L,
        val isDirectory: Boolean = false,
        val openStream: () -> InputStream
    )

    /**
     * One listed entry. A size of -1 means unknown, as for single-stream compressors, where the
     * output size is not known without decoding. compressedSize stays -1 for formats that report
     * no packed size (7z, tar, ISO, RPM and the streaming containers), and modifiedTimeMillis
     * stays 0 when no date is stored.
     */
    data class ArchiveEntryInfo(
        val name: String,
        val size: Long,
        val compressedSize: Long = -1L,
        val isDirectory: Boolean = false,
        val modifiedTimeMillis: Long = 0L
    )

    /**
     * Formats createArchiveInternal can write. Each string here matches a branch there; aliases
     * such as "tgz" are also accepted but not offered.
     */
    val createFormats = listOf(
        "zip", "7z", "tar", "tar.gz", "tar.xz", "tar.zst", "tar.bz2", "tar.lzma", "tar.lz4", "tar.sz", "gz", "xz", "zst", "bz2", "lzma", "lz4",
        "sz", "deflate"
    )

    /**
     * Extraction formats offered to callers. This is narrower than supportedDetectionFormats,
     * which also admits aliases such as "tgz", "rar5" and "mtz" that the dispatch in listArchive
     * and extractArchive still handles.
     */
    val visibleExtractFormats = listOf(
        "zip", "apk", "jar",
        "aar", "apkm", "apks", "xapk", "ipa", "ear", "war", "zipx", "7z", "tar", "tar.gz", "tar.xz", "tar.zst", "tar.bz2", "tar.lzma",
        "tar.lz4", "tar.sz", "rar", "gz", "xz", "bz2", "z", "br", "zst", "lzma", "lz4", "snappy", "sz", "deflate", "deflate64",
        "ar", "arj", "cpio", "deb", "iso", "rpm"
    )

    /**
     * Formats that isArchiveName accepts. Every value must also have a branch in listArchive and
     * extractArchive, otherwise a file passes detection and then fails with
     * UnsupportedOperationException.
     */
    private val supportedDetectionFormats = setOf(
        "zip", "apk", "jar", "aar",
        "apkm", "apks", "xapk", "ipa", "mtz", "obb", "ear", "war", "zipx", "7z", "tar", "tar.gz", "tgz", "tar.xz",
        "txz", "tar.zst", "tar.bz2", "tbz2", "tbz", "tar.lzma", "tlz", "tar.lz4", "tar.sz", "rar", "rar5", "gz",
        "xz", "bz2", "z", "br", "zst", "lzma", "lz4", "snappy", "sz", "deflate", "deflate64", "ar", "arj", "cpio",
        "deb", "dump", "iso", "rpm"
    )

    /**
     * Any other level is rejected by createArchive for formats outside
     * supportsCompressionLevelOnCreate. For ZIP this level maps to CompressionLevel.NORMAL, and
     * for zstd it is used as level 5.
     */
    internal const val DEFAULT_CREATE_COMPRESSION_LEVEL = 5
    /**
     * ISO 9660 logical block size. Extents and descriptor positions are sector numbers multiplied
     * by this, e.g. sector 16 starts at byte 32768.
     */
    private const val ISO_SECTOR_SIZE = 2048
    /**
     * Matches names ending in a dot and exactly three digits, e.g. "data.zip.001" matches, while
     * "data.zip.1" and "data.zip.0001" do not.
     */
    private val numberedSplitArchiveRegex = Regex("^.+\\.\\d{3}$")

    /**
     * Maps a file name to the key used by every dispatch. Numbered part suffixes are peeled off
     * first, and long or alias suffixes are then folded to one key. Anything else falls back to
     * the text after the last dot, or "" when there is no dot.
     */
    fun normalizedFormat(fileName: String): String {
        val lower = fileName.lowercase()
        // Recursion strips one ".NNN" suffix per call, e.g. "Backup.TAR.GZ.002" lowers to
        // "backup.tar.gz.002", recurses with "backup.tar.gz" and returns "tar.gz".
        if (numberedSplitArchiveRegex.matches(lower)) return normalizedFormat(lower.substringBeforeLast('.'))
        return when {
            lower.endsWith(".7z.001") -> "7z"
            lower.endsWith(".zip.001") -> "zip"
            lower.endsWith(".tar.gz") -> "tar.gz"
            lower.endsWith(".tar.xz") -> "tar.xz"
            lower.endsWith(".tar.zst") -> "tar.zst"
            lower.endsWith(".tar.bz2") -> "tar.bz2"
            lower.endsWith(".tar.lzma") -> "tar.lzma"
            lower.endsWith(".tar.lz4") -> "tar.lz4"
            lower.endsWith(".tar.sz") -> "tar.sz"
            lower.endsWith(".tar.zstd") -> "tar.zst"
            lower.endsWith(".tzst") -> "tar.zst"
            lower.endsWith(".zstd") -> "zst"
            lower.endsWith(".gzip") -> "gz"
            lower.endsWith(".tar.bzip2") -> "tar.bz2"
            lower.endsWith(".bzip2") -> "bz2"
            lower.endsWith(".tar.snappy") -> "tar.sz"
            lower.endsWith(".tlz4") -> "tar.lz4"
            lower.endsWith(".tb2") -> "tar.bz2"
            else -> lower.substringAfterLast('.', "")
        }
    }

    /**
     * Case-insensitive suffix test, e.g. "App.APKS" is true and "app.apk.bak" is false.
     */
    fun isInstallBundle(name: String): Boolean {
        val lower = name.lowercase()
        return lower.endsWith(".apk") ||
            lower.endsWith(".apks") ||
            lower.endsWith(".xapk") ||
            lower.endsWith(".apkm")
    }

    /**
     * A numbered part counts even when its inner format is unknown, e.g. "movie.mkv.001"
     * normalizes to "mkv", which is not in the set, but isSplitArchiveName still returns true.
     */
    fun isArchiveName(name: String): Boolean {
        val format = normalizedFormat(name)
        return format in supportedDetectionFormats || isSplitArchiveName(name)
    }

    /**
     * Produces a base name for output folders and single-stream entries, keeping the original
     * letter case, e.g. "Photos.TAR.GZ" gives "Photos".
     */
    fun stripArchiveExtension(fileName: String): String {
        // A numbered part is stripped first and then handled again, so "data.zip.001" becomes
        // "data.zip" and then "data".
        splitBaseArchiveName(fileName)?.let { return stripArchiveExtension(it) }
        val lower = fileName.lowercase()
        // firstOrNull takes the first suffix in list order. The compound tar suffixes come before
        // their compressor tails, so "a.tar.gz" matches ".tar.gz" before ".gz" is tried.
        val matched = listOf(
            ".tar.gz", ".tar.xz", ".tar.zst", ".tar.bz2",
            ".tar.lzma", ".tar.lz4", ".tar.sz", ".tar.zstd", ".tar.bzip2", ".tar.snappy", ".tgz", ".txz", ".tbz2",
            ".tbz", ".tlz", ".tzst", ".tlz4", ".tb2", ".zipx", ".zip", ".7z", ".tar", ".rar5", ".rar", ".apks", ".apkm",
            ".apk", ".xapk", ".jar", ".aar", ".ipa", ".mtz", ".obb", ".ear", ".war", ".gz", ".gzip", ".xz",
            ".bz2", ".bzip2", ".zstd", ".zst", ".br", ".lzma", ".lz4", ".snappy", ".sz", ".deflate64", ".deflate", ".z",
            ".arj", ".cpio"
        ).firstOrNull { lower.endsWith(it) }
        // Unknown extensions lose only their last dot part, e.g. "notes.txt" gives "notes", while
        // a name with no dot, such as "README", is returned whole.
        return if (matched == null) fileName.substringBeforeLast('.', fileName) else fileName.dropLast(matched.length)
    }

    /**
     * Also accepts the first part of a multi-volume RAR named "*.part1.rar". Numbered names are
     * checked in lower case.
     */
    private fun isSplitArchiveName(fileName: String): Boolean {
        val lower = fileName.lowercase()
        return isNumberedSplitArchiveName(lower) || lower.endsWith(".part1.rar")
    }

    private fun isNumberedSplitArchiveName(fileName: String): Boolean {
        return numberedSplitArchiveRegex.matches(fileName.lowercase())
    }

    /**
     * dropLast(4) removes the dot and three digits but keeps the caller's case, e.g.
     * "Data.ZIP.003" gives "Data.ZIP". Returns null for names that are not numbered parts.
     */
    private fun splitBaseArchiveName(fileName: String): String? {
        val lower = fileName.lowercase()
        return if (numberedSplitArchiveRegex.matchEntire(lower) != null) {
            fileName.dropLast(4)
        } else {
            null
        }
    }

    // Joins all numbered parts into one temporary file and hands it to the action.
    private fun <T> withJoinedSplitArchive(
        sourceFile: File,
        sourceName: String,
        action: (File, String) -> T
    ): T {
        // Names that are not numbered parts bypass joining and are passed through unchanged.
        val baseName = splitBaseArchiveName(sourceName) ?: return action(sourceFile, sourceName)
        // The other parts are looked up next to sourceFile, so a file with no parent directory
        // cannot be joined.
        val parent = sourceFile.parentFile
            ?: throw UnsupportedOperationException("Split archives require local file access to all numbered parts.")
        // Parts are always gathered from .001 upward, whichever part the caller opened, e.g.
        // opening "x.zip.002" still joins .001, .002 and so on.
        val parts = numberedSplitParts(parent, baseName)
        // An empty list means "<base>.001" itself is missing from the folder.
        if (parts.isEmpty()) {
            throw UnsupportedOperationException("Split archives require the first part and all numbered parts in the same folder.")
        }
        // The temp suffix reuses the inner format, e.g. ".tar.gz", so the temporary name carries
        // the same extension as the base name.
        val joinedFile = File.createTempFile("pxl_archive_joined_", ".${normalizedFormat(baseName)}")
        try {
            BufferedOutputStream(FileOutputStream(joinedFile)).use { output ->
                parts.forEach { part ->
                    BufferedInputStream(FileInputStream(part)).use { input -> input.copyTo(output) }
                }
            }
            // The action receives the base name, which is no longer numbered, so the recursive
            // listArchive or extractArchive call dispatches on the inner format instead of joining
            // again.
            return action(joinedFile, baseName)
        } finally {
            // The joined file is deleted as soon as the action returns or throws, so the action
            // must finish all reading from it before returning.
            joinedFile.delete()
        }
    }

    /**
     * Collects consecutive parts from .001 to .999 and stops at the first gap, e.g. with .001,
     * .002 and .004 present only the first two are returned.
     */
    private fun numberedSplitParts(parent: File, baseName: String): List<File> {
        val parts = mutableListOf<File>()
        for (index in 1..999) {
            val part = File(parent, "$baseName.${index.toString().padStart(3, '0')}")
            if (!part.isFile) break
            parts += part
        }
        return parts
    }

    /**
     * Copies the stream to a temporary file because most readers here need random access or a
     * File. The input stream is closed, and the temporary file is deleted after listing, even on
     * failure.
     */
    fun listArchive(inputStream: InputStream, fileName: String, password: String? = null): List<ArchiveEntryInfo> {
        val source = createTempArchiveFile(inputStream, fileName)
        return try {
            listArchive(source, fileName, password)
        } finally {
            source.delete()
        }
    }

    /**
     * Entry point for listing. fileName, not the file's own name, decides the format, so a
     * temporary file can be listed under its original name.
     */
    fun listArchive(file: File, fileName: String = file.name, password: String? = null): List<ArchiveEntryInfo> {
        // Numbered parts are joined first, and the joined copy is then listed under its base name.
        if (isNumberedSplitArchiveName(fileName)) {
            return withJoinedSplitArchive(file, fileName) { joinedFile, joinedName ->
                listArchive(joinedFile, joinedName, password)
            }
        }
        return when (normalizedFormat(fileName)) {
            "zip", "apk", "jar", "aar", "apkm", "apks", "xapk", "ipa", "mtz", "obb", "ear", "war", "zipx" -> {
                // ZIP-family names go to ExtendedZipCompression when
                // ExtendedZipCompression.hasExtendedMethods(file) is true, and to zip4j otherwise.
                if (ExtendedZipCompression.hasExtendedMethods(file)) ExtendedZipCompression.list(file, password) else listZip(file, password)
            }
            "7z" -> list7z(file, password)
            "tar" -> file.inputStream().use { listTar(it) }
            "tar.gz", "tgz" -> file.inputStream().use { listTar(gzipInput(it)) }
            "tar.xz", "txz" -> file.inputStream().use { listTar(xzInput(it)) }
            "tar.zst" -> file.inputStream().use { listTar(ZstdCompressorInputStream(it.buffered())) }
            "tar.bz2", "tbz2", "tbz" -> file.inputStream().use { listTar(BZip2CompressorInputStream(it.buffered())) }
            "tar.lzma", "tlz" -> file.inputStream().use { listTar(LZMACompressorInputStream(it.buffered())) }
            "tar.lz4" -> file.inputStream().use { listTar(FramedLZ4CompressorInputStream(it.buffered())) }
            "tar.sz" -> file.inputStream().use { listTar(FramedSnappyCompressorInputStream(it.buffered())) }
            "rar", "rar5" -> listRar(file, password)
            "gz", "xz", "bz2", "z", "br", "zst", "lzma", "lz4", "snappy", "sz", "deflate", "deflate64" -> {
                // No decoding happens here. The listing is one entry built from the name and the
                // compressed file length.
                listSingleCompressed(fileName, file.length())
            }
            "ar", "arj", "cpio", "deb", "dump" -> listStreamingArchive(file, normalizedFormat(fileName))
            "iso" -> listIso(file)
            "rpm" -> listRpm(file)
            else -> throw UnsupportedOperationException("Format not supported by the current engine: ${normalizedFormat(fileName)}")
        }
    }

    /**
     * Stream form of extraction. The stream is copied to a temporary file, which is deleted after
     * extraction. onEntry receives each entry name as it is reached.
     */
    fun extractArchive(
        inputStream: InputStream,
        fileName: String,
        destDir: File,
        password: String? = null,
        onEntry: ((String) -> Unit)? = null
    ): ArchiveSummary {
        val source = createTempArchiveFile(inputStream, fileName)
        return try {
            extractArchive(source, fileName, destDir, password, onEntry)
        } finally {
            source.delete()
        }
    }

    /**
     * Extracts into destDir and returns the counts collected by the chosen routine. Unknown
     * formats throw UnsupportedOperationException.
     */
    fun extractArchive(
        file: File,
        fileName: String = file.name,
        destDir: File,
        password: String? = null,
        onEntry: ((String) -> Unit)? = null
    ): ArchiveSummary {
        // The destination is created before dispatch, so it exists even when the archive turns out
        // to be empty or unsupported.
        destDir.mkdirs()
        if (isNumberedSplitArchiveName(fileName)) {
            return withJoinedSplitArchive(file, fileName) { joinedFile, joinedName ->
                extractArchive(joinedFile, joinedName, destDir, password, onEntry)
            }
        }
        return when (normalizedFormat(fileName)) {
            "zip", "apk", "jar", "aar", "apkm", "apks", "xapk", "ipa", "mtz", "obb", "ear", "war", "zipx" -> {
                if (ExtendedZipCompression.hasExtendedMethods(file)) {
                    // The lambda lets ExtendedZipCompression resolve each entry name through
                    // safeChild against destDir.
                    ExtendedZipCompression.extract(file, password, onEntry) { safeChild(destDir, it) }
                } else {
                    extractZip(file, destDir, password, onEntry)
                }
            }
            "7z" -> extract7z(file, destDir, password, onEntry)
            "tar" -> file.inputStream().use { extractTar(it, destDir, onEntry) }
            "tar.gz", "tgz" -> file.inputStream().use { extractTar(gzipInput(it), destDir, onEntry) }
            "tar.xz", "txz" -> file.inputStream().use { extractTar(xzInput(it), destDir, onEntry) }
            "tar.zst" -> file.inputStream().use { extractTar(ZstdCompressorInputStream(it.buffered()), destDir, onEntry) }
            "tar.bz2", "tbz2", "tbz" -> file.inputStream().use { extractTar(BZip2CompressorInputStream(it.buffered()), destDir, onEntry) }
            "tar.lzma", "tlz" -> file.inputStream().use { extractTar(LZMACompressorInputStream(it.buffered()), destDir, onEntry) }
            "tar.lz4" -> file.inputStream().use { extractTar(FramedLZ4CompressorInputStream(it.buffered()), destDir, onEntry) }
            "tar.sz" -> file.inputStream().use { extractTar(FramedSnappyCompressorInputStream(it.buffered()), destDir, onEntry) }
            "rar", "rar5" -> extractRar(file, destDir, password, onEntry)
            "gz", "xz", "bz2", "z", "br", "zst", "lzma", "lz4", "snappy", "sz", "deflate", "deflate64" -> {
                extractSingleCompressed(file, fileName, destDir, onEntry)
            }
            "ar", "arj", "cpio", "deb", "dump" -> extractStreamingArchive(file, normalizedFormat(fileName), destDir, onEntry)
            "iso" -> extractIso(file, destDir, onEntry)
            "rpm" -> extractRpm(file, destDir, onEntry)
            else -> throw UnsupportedOperationException("Format not supported by the current engine: ${normalizedFormat(fileName)}")
        }
    }

    /**
     * Result of extraction or testing. entries is always files plus directories, and bytes adds
     * only non-negative uncompressed sizes, so unknown sizes of -1 add nothing.
     */
    data class ArchiveSummary(
        val entries: Int,
        val files: Int,
        val directories: Int,
        val bytes: Long
    )

    /**
     * Stream form of testArchive. The input is copied to a temporary file, which is deleted
     * afterwards.
     */
    fun testArchive(inputStream: InputStream, fileName: String, password: String? = null): ArchiveSummary {
        val source = createTempArchiveFile(inputStream, fileName)
        return try {
            testArchive(source, fileName, password)
        } finally {
            source.delete()
        }
    }

    fun testArchive(file: File, fileName: String = file.name, password: String? = null): ArchiveSummary {
        // Extracting into a scratch folder decompresses and checks every entry's data.
        val scratch = Files.createTempDirectory("ultra_archive_test_").toFile()
        // Any decode or password failure during extraction propagates from here, so a corrupt
        // archive throws rather than returning a summary.
        try {
            extractArchive(file, fileName, scratch, password)
        } finally {
            scratch.deleteRecursively()
        }
        // The returned summary comes from a second, listing pass and not from the extraction
        // result. For a single-stream file such as "x.gz" the listed size is -1, so bytes stays 0.
        var files = 0
        var directories = 0
        var bytes = 0L
        listArchive(file, fileName, password).forEach { entry ->
            if (entry.isDirectory) directories += 1 else files += 1
            if (!entry.isDirectory && entry.size > 0) bytes += entry.size
        }
        return ArchiveSummary(files + directories, files, directories, bytes)
    }

    /**
     * Thrown when an archive is encrypted and password is null or empty. The message is fixed, so
     * callers should tell this case apart by its type.
     */
    class PasswordRequiredException : IllegalStateException("Password required")

    /**
     * DEFAULT is resolved by resolveCreateEncryption: AES-256 for ZIP, the 7z variant for 7z, and
     * DEFAULT again when no password is given.
     */
    enum class CreateEncryption {
        DEFAULT,
        ZIP_AES_256,
        ZIP_AES_128,
        ZIP_STANDARD,
        SEVEN_Z_AES_256
    }

    enum class CreateCompression {
        LZMA,
        BZIP2
    }

    // LZMA settings for ZIP entries, with the dictionary capped so that phones can unpack them.
    fun mobileLzmaOptions(level: Int): LZMA2Options =
        LZMA2Options(level.coerceIn(0, 9)).apply { dictSize = minOf(dictSize, 8 shl 20) }

    /**
     * Validates the options, writes the archive, and returns the file to open afterwards. That is
     * outputFile, or the first numbered part when splitting. Nothing is written when validation
     * fails.
     */
    fun createArchive(
        sources: List<ArchiveSource>,
        outputFile: File,
        format: String,
        password: String? = null,
        compressionLevel: Int = DEFAULT_CREATE_COMPRESSION_LEVEL,
        splitVolumeBytes: Long? = null,
        encryption: CreateEncryption = CreateEncryption.DEFAULT
    ): File {
        // An empty source list is rejected before any file is touched.
        if (sources.isEmpty()) throw IllegalArgumentException("No file selected")
        // This also rejects any non-empty password for formats other than zip and 7z, before any
        // output is created.
        val resolvedEncryption = resolveCreateEncryption(format, password, encryption)
        // Only a non-default level is checked, so passing 5 for tar is accepted and simply not
        // used.
        if (compressionLevel != DEFAULT_CREATE_COMPRESSION_LEVEL && !supportsCompressionLevelOnCreate(format)) {
            throw UnsupportedOperationException("Compression level is not supported for $format.")
        }
        // Zero or negative split sizes are treated as no split.
        val splitVolumeBytes = splitVolumeBytes?.takeIf { it > 0L }
        if (splitVolumeBytes != null && !supportsSplitOnCreate(format)) {
            throw UnsupportedOperationException("Split archive creation is not supported for $format.")
        }
        outputFile.parentFile?.mkdirs()
        // When splitting, the whole archive is written to a temporary file and then cut into
        // parts. The parts are named outputFile.name plus ".001", ".002" and so on, and outputFile
        // itself is not created.
        if (splitVolumeBytes != null) {
            val temporaryArchive = File.createTempFile(
                "pxl_archive_split_source_",
                ".${outputExtension(format).replace('/', '_')}"
            )
            return try {
                createArchiveInternal(sources, temporaryArchive, format, password, compressionLevel, resolvedEncryption)
                // The temporary archive is deleted in finally, after every part has been written.
                splitFileIntoNumberedParts(temporaryArchive, outputFile, splitVolumeBytes)
            } finally {
                temporaryArchive.delete()
            }
        }
        // Any earlier output is removed first, so the writers start from a missing file rather
        // than an old archive.
        if (outputFile.exists()) outputFile.delete()
        createArchiveInternal(sources, outputFile, format, password, compressionLevel, resolvedEncryption)
        return outputFile
    }

    /**
     * Dispatches on the lowercased format and also accepts the aliases "tgz", "txz", "tbz2", "tbz"
     * and "tlz". The single-stream branches accept exactly one file, and only zstd and ZIP use
     * compressionLevel.
     */
    private fun createArchiveInternal(
        sources: List<ArchiveSource>,
        outputFile: File,
        format: String,
        password: String?,
        compressionLevel: Int,
        encryption: CreateEncryption
    ) {
        when (format.lowercase()) {
            "zip" -> createZip(sources, outputFile, password, compressionLevel, encryption)
            "7z" -> createSevenZip(sources, outputFile, password)
            "tar" -> createTar(sources, outputFile)
            "tar.gz", "tgz" -> createCompressedTar(sources, outputFile) { GzipCompressorOutputStream(it.buffered()) }
            "tar.xz", "txz" -> createCompressedTar(sources, outputFile) { XZCompressorOutputStream(it.buffered()) }
            "tar.zst" -> createCompressedTar(sources, outputFile) { zstdOutput(it, compressionLevel) }
            "tar.bz2", "tbz2", "tbz" -> createCompressedTar(sources, outputFile) { BZip2CompressorOutputStream(it.buffered()) }
            "tar.lzma", "tlz" -> createCompressedTar(sources, outputFile) { LZMACompressorOutputStream(it.buffered()) }
            "tar.lz4" -> createCompressedTar(sources, outputFile) { FramedLZ4CompressorOutputStream(it.buffered()) }
            "tar.sz" -> createCompressedTar(sources, outputFile) { FramedSnappyCompressorOutputStream(it.buffered()) }
            "gz" -> createSingleCompressed(sources, outputFile) { GzipCompressorOutputStream(it.buffered()) }
            "xz" -> createSingleCompressed(sources, outputFile) { XZCompressorOutputStream(it.buffered()) }
            "zst" -> createSingleCompressed(sources, outputFile) { zstdOutput(it, compressionLevel) }
            "bz2" -> createSingleCompressed(sources, outputFile) { BZip2CompressorOutputStream(it.buffered()) }
            "lzma" -> createSingleCompressed(sources, outputFile) { LZMACompressorOutputStream(it.buffered()) }
            "lz4" -> createSingleCompressed(sources, outputFile) { FramedLZ4CompressorOutputStream(it.buffered()) }
            "sz" -> createSingleCompressed(sources, outputFile) { FramedSnappyCompressorOutputStream(it.buffered()) }
            "deflate" -> createSingleCompressed(sources, outputFile) { DeflateCompressorOutputStream(it.buffered()) }
            else -> throw UnsupportedOperationException("Creation is not supported: $format")
        }
    }

    /**
     * Convenience overload that reads every stream fully into memory and closes it. Each source
     * then opens a new ByteArrayInputStream over the same bytes, so repeated openStream calls
     * work.
     */
    fun createArchive(files: List<Pair<String, InputStream>>, outputFile: File, format: String, password: String?) {
        val preparedSources = files.map { (name, input) ->
            val bytes = input.use { it.readBytes() }
            ArchiveSource(name = name, size = bytes.size.toLong()) { ByteArrayInputStream(bytes) }
        }
        createArchive(preparedSources, outputFile, format, password)
    }

    /**
     * Only zip and 7z accept a password, which matches the rule in resolveCreateEncryption.
     */
    fun supportsPasswordOnCreate(format: String): Boolean {
        return format.lowercase() in setOf("zip", "7z")
    }

    /**
     * Only zip and 7z may be split, although splitting itself is a plain byte cut of the finished
     * file.
     */
    fun supportsSplitOnCreate(format: String): Boolean {
        return format.lowercase() in setOf("zip", "7z")
    }

    /**
     * Only zip (through zipParameters) and zstd (through zstdOutput) use the level.
     */
    fun supportsCompressionLevelOnCreate(format: String): Boolean {
        return format.lowercase() in setOf("zip", "tar.zst", "zst")
    }

    /**
     * Turns the requested encryption into the one actually applied, and throws for impossible
     * combinations before anything is written.
     */
    private fun resolveCreateEncryption(
        format: String,
        password: String?,
        requested: CreateEncryption
    ): CreateEncryption {
        // With no password the request is ignored, whatever the format or requested value.
        if (password.isNullOrEmpty()) return CreateEncryption.DEFAULT
        // For 7z every request maps to SEVEN_Z_AES_256, e.g. a ZIP_AES_128 request with format
        // "7z" still gives SEVEN_Z_AES_256. ZIP rejects only the 7z option.
        return when (format.lowercase()) {
            "zip" -> when (requested) {
                CreateEncryption.DEFAULT,
                CreateEncryption.ZIP_AES_256 -> CreateEncryption.ZIP_AES_256
                CreateEncryption.ZIP_AES_128 -> CreateEncryption.ZIP_AES_128
                CreateEncryption.ZIP_STANDARD -> CreateEncryption.ZIP_STANDARD
                CreateEncryption.SEVEN_Z_AES_256 -> {
                    throw UnsupportedOperationException("Selected encryption is not supported for ZIP.")
                }
            }
            "7z" -> CreateEncryption.SEVEN_Z_AES_256
            else -> throw UnsupportedOperationException("Password protection is not supported for $format.")
        }
    }

    /**
     * Expands the short tar aliases to the long form and lowercases everything else, e.g. "TGZ"
     * gives "tar.gz" and "Zip" gives "zip".
     */
    fun outputExtension(format: String): String {
        return when (format.lowercase()) {
            "tbz" -> "tar.bz2"
            "tgz" -> "tar.gz"
            "tlz" -> "tar.lzma"
            "txz" -> "tar.xz"
            "tbz2" -> "tar.bz2"
            else -> format.lowercase()
        }
    }

    /**
     * Reads only the central headers through zip4j. A password is still required when any entry is
     * encrypted, because openZipFile enforces it.
     */
    private fun listZip(file: File, password: String?): List<ArchiveEntryInfo> {
        val zipFile = openZipFile(file, password)
        return zipFile.fileHeaders.map { header ->
            ArchiveEntryInfo(
                name = header.fileName,
                size = header.uncompressedSize,
                compressedSize = header.compressedSize,
                isDirectory = header.isDirectory,
                modifiedTimeMillis = header.lastModifiedTimeEpoch
            )
        }
    }

    /**
     * Writes each header's data to its sanitized path, in header order. Directories are created,
     * but not counted in totalBytes.
     */
    private fun extractZip(zipFile: File, destDir: File, password: String?, onEntry: ((String) -> Unit)?): ArchiveSummary {
        val zip = openZipFile(zipFile, password)
        var files = 0
        var directories = 0
        var totalBytes = 0L
        zip.fileHeaders.forEach { header ->
            onEntry?.invoke(header.fileName)
            val out = safeChild(destDir, header.fileName)
            if (header.isDirectory) {
                out.mkdirs()
                directories += 1
            } else {
                out.parentFile?.mkdirs()
                zip.getInputStream(header).use { input ->
                    out.outputStream().use { output -> input.copyTo(output) }
                }
                files += 1
                // Unknown sizes reported as negative are clamped to 0 rather than lowering the
                // total.
                totalBytes += header.uncompressedSize.coerceAtLeast(0L)
            }
        }
        return ArchiveSummary(files + directories, files, directories, totalBytes)
    }

    /**
     * Opens with zip4j and sets the password only when some entry is encrypted. A missing password
     * throws PasswordRequiredException before any entry is read.
     */
    private fun openZipFile(file: File, password: String?): ZipFile {
        return ZipFile(file).apply {
            if (isEncrypted) {
                if (password.isNullOrEmpty()) throw PasswordRequiredException()
                setPassword(password.toCharArray())
            }
        }
    }

    /**
     * 7z can hide a password need in two ways. Encrypted headers usually make opening fail, which
     * the catch maps by message, while encrypted data with plain headers is found by
     * hasEncryptedSevenZStreams.
     */
    private fun list7z(file: File, password: String?): List<ArchiveEntryInfo> {
        return try {
            openSevenZFile(file, password).use { sevenZ ->
                if (password.isNullOrEmpty() && hasEncryptedSevenZStreams(sevenZ)) throw PasswordRequiredException()
                sevenZ.entries.map { entry ->
                    ArchiveEntryInfo(
                        name = entry.name.orEmpty(),
                        size = entry.size,
                        isDirectory = entry.isDirectory,
                        modifiedTimeMillis = if (entry.hasLastModifiedDate) entry.lastModifiedDate?.time ?: 0L else 0L
                    )
                }
            }
        } catch (error: Exception) {
            // Only password-less calls are translated. With a password given, a wrong-password
            // error propagates unchanged.
            if (password.isNullOrEmpty() && isSevenZPasswordProblem(error)) {
                throw PasswordRequiredException()
            }
            throw error
        }
    }

    /**
     * Walks entries in stream order with nextEntry. SevenZFile.read returns the current entry's
     * bytes, so the data must be read before advancing.
     */
    private fun extract7z(file: File, destDir: File, password: String?, onEntry: ((String) -> Unit)?): ArchiveSummary {
        return try {
            openSevenZFile(file, password).use { sevenZ ->
                var files = 0
                var directories = 0
                var totalBytes = 0L
                // nextEntry returns null after the last entry, which ends the loop.
                var entry = sevenZ.nextEntry
                while (entry != null) {
                    val entryName = entry.name.orEmpty()
                    onEntry?.invoke(entryName)
                    val out = safeChild(destDir, entryName)
                    if (entry.isDirectory) {
                        out.mkdirs()
                        directories += 1
                    } else {
                        out.parentFile?.mkdirs()
                        out.outputStream().use { output ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            // read returns -1 at the end of the current entry, and the loop also
                            // stops on 0.
                            var read = sevenZ.read(buffer)
                            while (read > 0) {
                                output.write(buffer, 0, read)
                                read = sevenZ.read(buffer)
                            }
                        }
                        files += 1
                        totalBytes += entry.size.coerceAtLeast(0L)
                    }
                    entry = sevenZ.nextEntry
                }
                ArchiveSummary(files + directories, files, directories, totalBytes)
            }
        } catch (error: Exception) {
            if (password.isNullOrEmpty() && isSevenZPasswordProblem(error)) {
                throw PasswordRequiredException()
            }
            throw error
        }
    }

    /**
     * A builder is used so that the password is set only when present. A null or empty password
     * opens the archive without one.
     */
    private fun openSevenZFile(file: File, password: String?): SevenZFile {
        val builder = SevenZFile.builder().setFile(file)
        if (!password.isNullOrEmpty()) builder.setPassword(password.toCharArray())
        return builder.get()
    }

    // Reads the library's private folder and coder structures to find streams using the AES method.
    private fun hasEncryptedSevenZStreams(sevenZFile: SevenZFile): Boolean {
        // Reflection depends on the library's private field names "archive", "folders", "coders"
        // and "decompressionMethodId". If any of them is missing, getDeclaredField throws
        // NoSuchFieldException, which the caller's catch rethrows unless its message mentions a
        // password.
        val archiveField = SevenZFile::class.java.getDeclaredField("archive").apply {
            isAccessible = true
        }
        // A null archive or folders value counts as unencrypted.
        val archive = archiveField.get(sevenZFile) ?: return false
        val folders = archive.javaClass.getDeclaredField("folders").apply {
            isAccessible = true
        }.get(archive) as? Array<*> ?: return false
        return folders.any { folder ->
            val coders = folder?.javaClass?.getDeclaredField("coders")?.apply {
                isAccessible = true
            }?.get(folder) as? Array<*> ?: return@any false
            coders.any { coder ->
                val methodId = coder?.javaClass?.getDeclaredField("decompressionMethodId")?.apply {
                    isAccessible = true
                }?.get(coder) as? ByteArray
                // A folder counts as encrypted when any of its coders has a method id equal to
                // SEVEN_Z_AES256_METHOD_ID, compared byte by byte.
                methodId != null && methodId.contentEquals(SEVEN_Z_AES256_METHOD_ID)
            }
        }
    }

    /**
     * Joins the messages of the whole cause chain and lowercases them, e.g. a wrapper "read
     * failed" whose cause says "Wrong Password" matches through "password".
     */
    private fun isSevenZPasswordProblem(error: Throwable): Boolean {
        val message = generateSequence(error) { it.cause }
            .mapNotNull { it.message }
            .joinToString(" ")
            .lowercase()
        return "password" in message || "encrypted" in message
    }

    private val SEVEN_Z_AES256_METHOD_ID = byteArrayOf(0x06, 0xf1.toByte(), 0x07, 0x01)

    /**
     * junrar takes an empty string when no password is given. Protection is checked after opening,
     * so a password-less call on a protected archive throws PasswordRequiredException.
     */
    private fun listRar(file: File, password: String?): List<ArchiveEntryInfo> {
        // use closes the RAR archive on both the return and the exception paths.
        Archive(file, password ?: "").use { archive ->
            if (archive.isPasswordProtected && password.isNullOrEmpty()) throw PasswordRequiredException()
            return archive.fileHeaders.map { header ->
                ArchiveEntryInfo(
                    name = rarName(header),
                    size = header.fullUnpackSize,
                    compressedSize = header.fullPackSize,
                    isDirectory = header.isDirectory,
                    modifiedTimeMillis = header.mTime?.time ?: 0L
                )
            }
        }
    }

    /**
     * Extracts entries in header order. archive.extractFile writes each file's data into the open
     * output stream.
     */
    private fun extractRar(file: File, destDir: File, password: String?, onEntry: ((String) -> Unit)?): ArchiveSummary {
        Archive(file, password ?: "").use { archive ->
            if (archive.isPasswordProtected && password.isNullOrEmpty()) throw PasswordRequiredException()
            var files = 0
            var directories = 0
            var totalBytes = 0L
            archive.fileHeaders.forEach { header ->
                val entryName = rarName(header)
                onEntry?.invoke(entryName)
                val out = safeChild(destDir, entryName)
                if (header.isDirectory) {
                    out.mkdirs()
                    directories += 1
                } else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { output ->
                        archive.extractFile(header, output)
                    }
                    files += 1
                    // fullUnpackSize is clamped at 0, so unknown sizes add nothing to the total.
                    totalBytes += header.fullUnpackSize.coerceAtLeast(0L)
                }
            }
            return ArchiveSummary(files + directories, files, directories, totalBytes)
        }
    }

    /**
     * Both tar routines wrap the given stream, which may already be decompressed, so the
     * compression choice stays in listArchive and extractArchive.
     */
    private fun listTar(input: InputStream): List<ArchiveEntryInfo> = TarArchiveInputStream(input.buffered()).use { listEntries(it) }

    private fun extractTar(input: InputStream, destDir: File, onEntry: ((String) -> Unit)?): ArchiveSummary {
        TarArchiveInputStream(input.buffered()).use { tar ->
            var files = 0
            var directories = 0
            var totalBytes = 0L
            var entry = tar.nextEntry
            while (entry != null) {
                val entryName = entry.name
                onEntry?.invoke(entryName)
                val out = safeChild(destDir, entryName)
                if (entry.isDirectory) {
                    out.mkdirs()
                    directories += 1
                } else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { output -> tar.copyTo(output) }
                    files += 1
                    totalBytes += entry.size.coerceAtLeast(0L)
                }
                entry = tar.nextEntry
            }
            return ArchiveSummary(files + directories, files, directories, totalBytes)
        }
    }

    /**
     * Builds a one-entry listing from the name alone, e.g. "report.csv.gz" gives "report.csv" and
     * ".gz" gives "decompressed-file". The size is -1 because the output is not decoded here.
     */
    private fun listSingleCompressed(fileName: String, compressedSize: Long): List<ArchiveEntryInfo> {
        val entryName = stripArchiveExtension(fileName).ifBlank { "decompressed-file" }
        return listOf(ArchiveEntryInfo(entryName, -1L, compressedSize, isDirectory = false))
    }

    /**
     * Decodes the whole file into one output named after the stripped file name. The entry name
     * goes through safeChild like any archive entry.
     */
    private fun extractSingleCompressed(
        archiveFile: File,
        fileName: String,
        destDir: File,
        onEntry: ((String) -> Unit)?
    ): ArchiveSummary {
        val entryName = stripArchiveExtension(fileName).ifBlank { "decompressed-file" }
        val out = safeChild(destDir, entryName)
        // Unlike the container routines, the path is checked before onEntry is called, so a
        // rejected name never reaches the callback.
        onEntry?.invoke(entryName)
        out.parentFile?.mkdirs()
        archiveFile.inputStream().use { raw ->
            openCompressorInput(raw, normalizedFormat(fileName)).use { input ->
                out.outputStream().use { output -> input.copyTo(output) }
            }
        }
        // bytes is the real decompressed length measured on disk after writing, not a header
        // value.
        return ArchiveSummary(entries = 1, files = 1, directories = 0, bytes = out.length())
    }

    /**
     * Used for ar, arj, cpio, deb and dump. The entry stream is closed first, then the file
     * stream.
     */
    private fun listStreamingArchive(archiveFile: File, format: String): List<ArchiveEntryInfo> {
        archiveFile.inputStream().use { input ->
            createArchiveInputStream(format, input).use { return listEntries(it) }
        }
    }

    /**
     * Same streaming container path as listing, but with extractEntries writing each entry.
     */
    private fun extractStreamingArchive(
        archiveFile: File,
        format: String,
        destDir: File,
        onEntry: ((String) -> Unit)?
    ): ArchiveSummary {
        archiveFile.inputStream().use { input ->
            createArchiveInputStream(format, input).use { return extractEntries(it, destDir, onEntry) }
        }
    }

    /**
     * An RPM is treated as a cpio stream found after its headers. openRpmPayload undoes any
     * detected compression first.
     */
    private fun listRpm(file: File): List<ArchiveEntryInfo> {
        return openRpmPayload(file).use { payload ->
            createArchiveInputStream("cpio", payload).use { listEntries(it) }
        }
    }

    /**
     * Extraction uses the same payload and cpio path as listRpm.
     */
    private fun extractRpm(file: File, destDir: File, onEntry: ((String) -> Unit)?): ArchiveSummary {
        return openRpmPayload(file).use { payload ->
            createArchiveInputStream("cpio", payload).use { extractEntries(it, destDir, onEntry) }
        }
    }

    /**
     * Reads the chosen volume descriptor and walks its directory tree recursively. Names are full
     * slash-joined paths, and no dates or packed sizes are reported.
     */
    private fun listIso(file: File): List<ArchiveEntryInfo> {
        return RandomAccessFile(file, "r").use { iso ->
            val volume = readIsoVolume(iso)
            readIsoDirectory(iso, volume.root, "", volume.joliet, mutableSetOf()).map { entry ->
                ArchiveEntryInfo(entry.name, entry.size, isDirectory = entry.isDirectory)
            }
        }
    }

    /**
     * Uses the same directory walk as listIso, then copies each file's extent. Parents appear
     * before their children in entries, so directories exist before their files are written.
     */
    private fun extractIso(file: File, destDir: File, onEntry: ((String) -> Unit)?): ArchiveSummary {
        return RandomAccessFile(file, "r").use { iso ->
            val volume = readIsoVolume(iso)
            val entries = readIsoDirectory(iso, volume.root, "", volume.joliet, mutableSetOf())
            var files = 0
            var directories = 0
            var totalBytes = 0L
            entries.forEach { entry ->
                onEntry?.invoke(entry.name)
                val out = safeChild(destDir, entry.name)
                if (entry.isDirectory) {
                    out.mkdirs()
                    directories += 1
                } else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { output -> copyIsoEntry(iso, entry, output) }
                    files += 1
                    totalBytes += entry.size.coerceAtLeast(0L)
                }
            }
            ArchiveSummary(files + directories, files, directories, totalBytes)
        }
    }

    /**
     * Collects entries until nextEntry returns null. Entry data is skipped, not read.
     */
    private fun listEntries(archive: ArchiveInputStream<out ArchiveEntry>): List<ArchiveEntryInfo> {
        val result = mutableListOf<ArchiveEntryInfo>()
        var entry = archive.nextEntry
        while (entry != null) {
            result += entry.toInfo()
            entry = archive.nextEntry
        }
        return result
    }

    /**
     * Writes each entry of a commons-compress stream in order. archive.copyTo reads just the
     * current entry, so nextEntry must follow each copy.
     */
    private fun extractEntries(
        archive: ArchiveInputStream<out ArchiveEntry>,
        destDir: File,
        onEntry: ((String) -> Unit)?
    ): ArchiveSummary {
        var files = 0
        var directories = 0
        var totalBytes = 0L
        var entry = archive.nextEntry
        while (entry != null) {
            val entryName = entry.name
            onEntry?.invoke(entryName)
            val out = safeChild(destDir, entryName)
            if (entry.isDirectory) {
                out.mkdirs()
                directories += 1
            } else {
                out.parentFile?.mkdirs()
                out.outputStream().use { output -> archive.copyTo(output) }
                files += 1
                totalBytes += entry.size.coerceAtLeast(0L)
            }
            entry = archive.nextEntry
        }
        return ArchiveSummary(files + directories, files, directories, totalBytes)
    }

    /**
     * Maps the format key to an ArchiveStreamFactory name. "deb" maps to "ar" because Debian
     * packages are ar archives, and other keys pass through unchanged.
     */
    private fun createArchiveInputStream(format: String, input: InputStream): ArchiveInputStream<out ArchiveEntry> {
        val engineFormat = when (format) {
            "ar" -> "ar"
            "arj" -> "arj"
            "deb" -> "ar"
            "cpio" -> "cpio"
            "dump" -> "dump"
            else -> format
        }
        return ArchiveStreamFactory()
            .createArchiveInputStream(engineFormat, input.buffered())
    }

    /**
     * Picks a decoder for a single-stream file. "sz" uses the framed Snappy format while "snappy"
     * uses raw Snappy, and bz2, gz and xz decode concatenated members to the end.
     */
    private fun openCompressorInput(input: InputStream, format: String): InputStream = when (format) {
        "br" -> BrotliCompressorInputStream(input.buffered())
        "bz2" -> BZip2CompressorInputStream(input.buffered(), true)
        "deflate" -> DeflateCompressorInputStream(input.buffered())
        "deflate64" -> Deflate64CompressorInputStream(input.buffered())
        "gz" -> gzipInput(input)
        "lz4" -> FramedLZ4CompressorInputStream(input.buffered())
        "lzma" -> LZMACompressorInputStream(input.buffered())
        "sz" -> FramedSnappyCompressorInputStream(input.buffered())
        "snappy" -> SnappyCompressorInputStream(input.buffered())
        "xz" -> xzInput(input)
        "z" -> ZCompressorInputStream(input.buffered())
        "zst" -> ZstdCompressorInputStream(input.buffered())
        else -> throw UnsupportedOperationException("Compressor not supported: $format")
    }

    /**
     * Loads the whole RPM into memory and returns a stream starting at the payload signature.
     * Compressed payloads are wrapped in their decoder, so callers always read cpio bytes.
     */
    private fun openRpmPayload(file: File): InputStream {
        // The whole file is read into memory, so RPM memory use grows with the package size.
        val bytes = file.readBytes()
        val payloadOffset = findRpmPayloadOffset(bytes)
        if (payloadOffset < 0) throw UnsupportedOperationException("RPM payload not found")
        // The payload stream shares the loaded array and starts at the found offset, e.g. offset
        // 5000 in a 9000-byte file gives a 4000-byte stream.
        val payload = ByteArrayInputStream(bytes, payloadOffset, bytes.size - payloadOffset)
        // Each branch tests the same signatures that findRpmPayloadOffset searched for, then hands
        // the bytes to gzipInput, xzInput, the bzip2 decoder or the zstd decoder, or returns them
        // raw for cpio.
        return when {
            matchesAt(bytes, payloadOffset, 0x1f, 0x8b) -> gzipInput(payload)
            matchesAt(bytes, payloadOffset, 0xfd, 0x37, 0x7a, 0x58, 0x5a, 0x00) -> xzInput(payload)
            matchesAt(bytes, payloadOffset, 0x42, 0x5a, 0x68) -> BZip2CompressorInputStream(payload.buffered(), true)
            matchesAt(bytes, payloadOffset, 0x28, 0xb5, 0x2f, 0xfd) -> ZstdCompressorInputStream(payload.buffered())
            matchesAsciiAt(bytes, payloadOffset, "070701") || matchesAsciiAt(bytes, payloadOffset, "070702") -> payload.buffered()
            else -> payload.buffered()
        }
    }

    // Scans past the 96-byte RPM lead for the first known payload signature.
    private fun findRpmPayloadOffset(bytes: ByteArray): Int {
        // Returns the first offset from 96 onward where any marker matches, or -1 when none does.
        // Each offset is tested against every marker, so the scan time grows with the file size.
        val markers = listOf(
            byteArrayOf(0x1f, 0x8b.toByte()),
            byteArrayOf(0xfd.toByte(), 0x37, 0x7a, 0x58, 0x5a, 0x00),
            byteArrayOf(0x42, 0x5a, 0x68),
            byteArrayOf(0x28, 0xb5.toByte(), 0x2f, 0xfd.toByte()),
            "070701".toByteArray(Charsets.UTF_8),
            "070702".toByteArray(Charsets.UTF_8)
        )
        // The scan stops at the first match, so a shorter payload placed later cannot win.
        for (offset in 96 until bytes.size) {
            if (markers.any { marker -> matchesAt(bytes, offset, marker) }) return offset
        }
        return -1
    }

    /**
     * Both sides are masked to 0..255 because Kotlin bytes are signed, e.g. a stored byte 0x8b
     * reads as -117, and -117 and 0xff gives 139, which equals 0x8b.
     */
    private fun matchesAt(bytes: ByteArray, offset: Int, vararg marker: Int): Boolean {
        if (offset < 0 || offset + marker.size > bytes.size) return false
        // Markers that would run past the end return false instead of throwing.
        return marker.indices.all { index -> bytes[offset + index].toInt().and(0xff) == marker[index].and(0xff) }
    }

    /**
     * Compares signed bytes directly, which is enough when the marker was built as a ByteArray.
     */
    private fun matchesAt(bytes: ByteArray, offset: Int, marker: ByteArray): Boolean {
        if (offset < 0 || offset + marker.size > bytes.size) return false
        return marker.indices.all { index -> bytes[offset + index] == marker[index] }
    }

    /**
     * The string is encoded as UTF-8 bytes before comparing, e.g. "070701" is six bytes.
     */
    private fun matchesAsciiAt(bytes: ByteArray, offset: Int, marker: String): Boolean {
        return matchesAt(bytes, offset, marker.toByteArray(Charsets.UTF_8))
    }

    /**
     * The chosen volume's root record, and whether its names use Joliet UTF-16 encoding.
     */
    private data class IsoVolume(val root: IsoRecord, val joliet: Boolean)

    /**
     * One ISO directory record. extent is a sector number, size is a byte count, and name becomes
     * a full path once readIsoDirectory prefixes it.
     */
    private data class IsoRecord(
        val name: String,
        val extent: Long,
        val size: Long,
        val isDirectory: Boolean
    )

    /**
     * Scans volume descriptors from sector 16 up to sector 255 at most. It stops at the first
     * sector without the "CD001" identifier or at a type-255 terminator.
     */
    private fun readIsoVolume(iso: RandomAccessFile): IsoVolume {
        var primary: IsoVolume? = null
        var supplementary: IsoVolume? = null
        /**
         * Sector 16 starts at byte 32768 (16 × 2048).
         */
        for (lba in 16L until 256L) {
            val descriptor = ByteArray(ISO_SECTOR_SIZE)
            iso.seek(lba * ISO_SECTOR_SIZE)
            iso.readFully(descriptor)
            val type = descriptor[0].toInt() and 0xff
            val identifier = String(descriptor, 1, 5, Charsets.US_ASCII)
            // Any sector that does not carry the descriptor identifier ends the scan, so a plain
            // file that is not an ISO yields neither volume.
            if (identifier != "CD001") break
            when (type) {
                1 -> primary = IsoVolume(readIsoRoot(descriptor, joliet = false), joliet = false)
                2 -> if (isJolietDescriptor(descriptor)) {
                    supplementary = IsoVolume(readIsoRoot(descriptor, joliet = true), joliet = true)
                }
                // Type 255 is the set terminator from ISO 9660. Types 1 and 2 are the primary and
                // supplementary descriptors.
                255 -> break
            }
        }
        /**
         * A Joliet volume is preferred because it keeps long Unicode names. The primary volume is
         * used otherwise, and throws only when neither was found.
         */
        return supplementary ?: primary ?: throw UnsupportedOperationException("Invalid or unsupported ISO9660 image")
    }

    /**
     * The root record sits at offset 156 of the descriptor. Its name is cleared so that top-level
     * entries get no prefix.
     */
    private fun readIsoRoot(descriptor: ByteArray, joliet: Boolean): IsoRecord {
        return parseIsoRecord(descriptor, 156, joliet)?.copy(name = "", isDirectory = true)
            ?: throw UnsupportedOperationException("ISO root directory not found")
    }

    /**
     * Accepts any of three escape sequences at offset 88 as Joliet. Other supplementary
     * descriptors are ignored.
     */
    private fun isJolietDescriptor(descriptor: ByteArray): Boolean {
        return matchesAt(descriptor, 88, 0x25, 0x2f, 0x40) ||
            matchesAt(descriptor, 88, 0x25, 0x2f, 0x43) ||
            matchesAt(descriptor, 88, 0x25, 0x2f, 0x45)
    }

    /**
     * Depth-first walk that returns each record, followed directly by its subtree, with full path
     * names. visitedExtents is shared across the recursion.
     */
    private fun readIsoDirectory(
        iso: RandomAccessFile,
        dir: IsoRecord,
        prefix: String,
        joliet: Boolean,
        visitedExtents: MutableSet<Long>
    ): List<IsoRecord> {
        // An extent seen before returns nothing, which stops loops where a record points back to
        // an ancestor.
        if (!visitedExtents.add(dir.extent)) return emptyList()
        // Empty directories are skipped, and so are sizes too big for a ByteArray.
        if (dir.size <= 0L || dir.size > Int.MAX_VALUE.toLong()) return emptyList()
        val data = ByteArray(dir.size.toInt())
        iso.seek(dir.extent * ISO_SECTOR_SIZE)
        iso.readFully(data)
        val result = mutableListOf<IsoRecord>()
        var offset = 0
        while (offset < data.size) {
            val length = data[offset].toInt() and 0xff
            if (length == 0) {
                // A zero length byte is sector padding, so the walk jumps to the next sector
                // boundary, e.g. offset 2100 goes to (2100/2048+1)*2048 = 4096.
                offset = ((offset / ISO_SECTOR_SIZE) + 1) * ISO_SECTOR_SIZE
                continue
            }
            // A record that runs past the directory data ends the walk of this directory.
            if (offset + length > data.size) break
            val record = parseIsoRecord(data, offset, joliet)
            // The self (".") and parent ("..") records are skipped, so the walk does not revisit
            // them.
            if (record != null && record.name != "." && record.name != "..") {
                val fullName = if (prefix.isBlank()) record.name else "$prefix/${record.name}"
                result += record.copy(name = fullName)
                if (record.isDirectory) {
                    // Subdirectory records are expanded right after themselves, which keeps
                    // parents ahead of children in the result.
                    result += readIsoDirectory(iso, record, fullName, joliet, visitedExtents)
                }
            }
            offset += length
        }
        return result
    }

    /**
     * Decodes one directory record, or returns null when the record or its name would read past
     * the data. Extent and size are taken from the little-endian half of each both-endian field.
     */
    private fun parseIsoRecord(data: ByteArray, offset: Int, joliet: Boolean): IsoRecord? {
        if (offset < 0 || offset + 34 > data.size) return null
        val length = data[offset].toInt() and 0xff
        // 34 bytes is the fixed part of a record plus one name byte. Anything shorter cannot hold
        // a name.
        if (length < 34 || offset + length > data.size) return null
        // The extent starts at byte 2 and the size at byte 10. The size at byte 10 is the data
        // length in bytes.
        val extent = readUInt32LE(data, offset + 2)
        val size = readUInt32LE(data, offset + 10)
        val flags = data[offset + 25].toInt() and 0xff
        val nameLength = data[offset + 32].toInt() and 0xff
        // A zero-length name or one running past the data gives null, so the caller skips the
        // record.
        if (nameLength <= 0 || offset + 33 + nameLength > data.size) return null
        val rawNameBytes = data.copyOfRange(offset + 33, offset + 33 + nameLength)
        // Single-byte names 0 and 1 are the self and parent records. Joliet names are read as
        // UTF-16BE only when their byte length is even, and all others as ISO-8859-1.
        val rawName = when {
            nameLength == 1 && rawNameBytes[0] == 0.toByte() -> "."
            nameLength == 1 && rawNameBytes[0] == 1.toByte() -> ".."
            joliet && rawNameBytes.size % 2 == 0 -> rawNameBytes.toString(Charsets.UTF_16BE)
            else -> rawNameBytes.toString(Charsets.ISO_8859_1)
        }
        return IsoRecord(
            name = cleanIsoName(rawName),
            extent = extent,
            size = size,
            isDirectory = (flags and 0x02) != 0
        )
    }

    /**
     * Removes the ";1" style version suffix and trailing dots, e.g. "README.TXT;1" gives
     * "README.TXT" and "DIR." gives "DIR". Slashes are replaced so a name cannot add path levels,
     * and a blank result becomes "file".
     */
    private fun cleanIsoName(rawName: String): String {
        if (rawName == "." || rawName == "..") return rawName
        return rawName.substringBefore(';')
            .trim()
            .trimEnd('.')
            .replace('/', '_')
            .replace('\\', '_')
            .ifBlank { "file" }
    }

    /**
     * Copies exactly entry.size bytes from the start of its extent. File data is taken as one
     * contiguous run starting at extent × 2048.
     */
    private fun copyIsoEntry(iso: RandomAccessFile, entry: IsoRecord, output: OutputStream) {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var remaining = entry.size
        iso.seek(entry.extent * ISO_SECTOR_SIZE)
        while (remaining > 0L) {
            // Each read asks for at most the bytes still remaining, so the copy never reads past
            // the entry.
            val read = iso.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
            if (read < 0) throw IllegalStateException("Unexpected end of ISO image")
            output.write(buffer, 0, read)
            remaining -= read.toLong()
        }
    }

    /**
     * Returns a Long so that values at or above 2^31 stay positive, e.g. bytes 00 00 00 80 give
     * 2147483648.
     */
    private fun readUInt32LE(data: ByteArray, offset: Int): Long {
        return (data[offset].toLong() and 0xff) or
            ((data[offset + 1].toLong() and 0xff) shl 8) or
            ((data[offset + 2].toLong() and 0xff) shl 16) or
            ((data[offset + 3].toLong() and 0xff) shl 24)
    }

    /**
     * Commons-compress entries give no packed size here, so compressedSize keeps its default of
     * -1, and a missing date becomes 0.
     */
    private fun ArchiveEntry.toInfo(): ArchiveEntryInfo {
        return ArchiveEntryInfo(
            name = name,
            size = size,
            isDirectory = isDirectory,
            modifiedTimeMillis = lastModifiedDate?.time ?: 0L
        )
    }

    /**
     * Names are trimmed before use, so leading or trailing spaces never reach sanitizeEntryName or
     * onEntry.
     */
    private fun rarName(header: FileHeader): String {
        return header.fileName.trim()
    }

    /**
     * Adds each source as its own zip4j stream entry. For ZIP_STANDARD with a password, file bytes
     * are read into memory first so that their CRC can go into the parameters.
     */
    private fun createZip(
        sources: List<ArchiveSource>,
        outputFile: File,
        password: String? = null,
        compressionLevel: Int = DEFAULT_CREATE_COMPRESSION_LEVEL,
        encryption: CreateEncryption = CreateEncryption.DEFAULT
    ) {
        // The password is given both to ZipFile and, through zipParameters, to each entry's
        // settings.
        val zipFile = if (password.isNullOrEmpty()) ZipFile(outputFile) else ZipFile(outputFile, password.toCharArray())
        // Passwords are encoded as UTF-8, so non-ASCII passwords give the same key bytes on every
        // device.
        zipFile.isUseUtf8CharsetForPasswords = true
        // cachedBytes is filled only for encrypted ZIP_STANDARD files. In every other case the
        // source is streamed without being held in memory.
        sources.forEach { source ->
            val cachedBytes = if (password.isNullOrEmpty() || encryption != CreateEncryption.ZIP_STANDARD || source.isDirectory) {
                null
            } else {
                source.openStream().use { it.readBytes() }
            }
            val params = zipParameters(source.name, password, compressionLevel, source.isDirectory, encryption, cachedBytes)
            if (source.isDirectory) {
                // Directories are added as empty streams. zipParameters names them with a trailing
                // slash and stores them without compression.
                zipFile.addStream(ByteArrayInputStream(ByteArray(0)), params)
            } else {
                // Cached bytes are written from memory. Otherwise the source stream is opened,
                // copied by zip4j and closed.
                cachedBytes?.let { zipFile.addStream(it.inputStream(), params) } ?: source.openStream().use { zipFile.addStream(it, params) }
            }
        }
    }

    /**
     * Cuts a finished archive into parts of splitVolumeBytes each, with only the last part
     * possibly smaller, e.g. 10 MB split at 4 MB gives .001 and .002 of 4 MB and .003 of 2 MB.
     */
    private fun splitFileIntoNumberedParts(sourceFile: File, outputFile: File, splitVolumeBytes: Long): File {
        outputFile.parentFile?.mkdirs()
        // Stale parts from an earlier, longer run are removed. Otherwise withJoinedSplitArchive
        // would append them, because it joins every consecutive part it finds.
        cleanupNumberedParts(outputFile)
        if (outputFile.exists()) outputFile.delete()
        var partIndex = 1
        var firstPart: File? = null
        sourceFile.inputStream().buffered().use { input ->
            while (true) {
                // Reading one byte before opening a part means an exact multiple creates no empty
                // trailing part, e.g. 8 MB split at 4 MB gives exactly two parts.
                val first = input.read()
                if (first < 0) break
                // Part names add a three-digit index to outputFile.name. With no parent directory
                // the parts go to the working directory.
                val partFile = File(outputFile.parentFile ?: File("."), "${outputFile.name}.${partIndex.toString().padStart(3, '0')}")
                if (firstPart == null) firstPart = partFile
                BufferedOutputStream(partFile.outputStream()).use { output ->
                    output.write(first)
                    // The byte already read counts toward this part, so the loop reads one byte
                    // less.
                    var remaining = splitVolumeBytes - 1L
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (remaining > 0L) {
                        val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        remaining -= read.toLong()
                    }
                }
                partIndex += 1
            }
        }
        // An empty source file creates no parts, which leads to this exception.
        return firstPart ?: throw IllegalStateException("Unable to create split archive parts")
    }

    /**
     * Deletes files in outputFile's folder named outputFile.name plus a dot and three digits.
     * Nothing is deleted when the output has no parent.
     */
    private fun cleanupNumberedParts(outputFile: File) {
        val parent = outputFile.parentFile ?: return
        // The name is escaped, so dots in "a.zip" match only literally, and matches() requires the
        // whole file name to fit.
        val pattern = Regex(Regex.escape(outputFile.name) + "\\.\\d{3}")
        parent.listFiles()
            ?.filter { it.isFile && pattern.matches(it.name) }
            ?.forEach { it.delete() }
    }

    /**
     * Writes every source into one 7z file. With a password, the archive content is encrypted by
     * SevenZOutputFile and the finished file is then passed to SevenZHeaderEncryptor.
     */
    private fun createSevenZip(
        sources: List<ArchiveSource>,
        outputFile: File,
        password: String? = null
    ) {
        val created = if (password.isNullOrEmpty()) {
            SevenZOutputFile(outputFile)
        } else {
            SevenZOutputFile(outputFile, password.toCharArray())
        }
        created.use { sevenZ ->
            sources.forEach { source ->
                val entry = SevenZArchiveEntry().apply {
                    name = source.name.sanitizeEntryName()
                    isDirectory = source.isDirectory
                    // The size must be set before the entry is written. When source.size is
                    // unknown, the stream is read once just to count its bytes and opened again
                    // below.
                    setSize(
                        when {
                            source.isDirectory -> 0L
                            source.size >= 0L -> source.size
                            else -> source.openStream().use { it.readBytes().size.toLong() }
                        }
                    )
                }
                sevenZ.putArchiveEntry(entry)
                if (!source.isDirectory) {
                    // sevenZ.write(input) copies the whole stream into the current entry, and
                    // closeArchiveEntry then ends it.
                    source.openStream().use { input -> sevenZ.write(input) }
                }
                sevenZ.closeArchiveEntry()
            }
            sevenZ.finish()
        }
        // Header encryption runs only after use has closed the output, so it works on the complete
        // file.
        if (!password.isNullOrEmpty()) {
            SevenZHeaderEncryptor.encryptHeader(outputFile, password.toCharArray())
        }
    }

    /**
     * Plain tar. finish writes the end-of-archive records before use closes the stream.
     */
    private fun createTar(sources: List<ArchiveSource>, outputFile: File) {
        TarArchiveOutputStream(FileOutputStream(outputFile).buffered()).use { tar ->
            writeTarEntries(sources, tar)
            // finish is required before close so that the trailer records are written into the
            // tar.
            tar.finish()
        }
    }

    /**
     * wrap receives the raw file stream. Closing the outer use closes the tar stream and then the
     * compressor, so the compressed trailer is flushed last.
     */
    private fun createCompressedTar(
        sources: List<ArchiveSource>,
        outputFile: File,
        wrap: (OutputStream) -> OutputStream
    ) {
        // Two nested use blocks make sure the compressor is closed even if writing the tar fails.
        wrap(FileOutputStream(outputFile)).use { rawCompressed ->
            TarArchiveOutputStream(rawCompressed.buffered()).use { tar ->
                writeTarEntries(sources, tar)
                tar.finish()
            }
        }
    }

    /**
     * Writes one file through a compressor with no container. The file name is not stored, so
     * extraction later derives the name from the archive name.
     */
    private fun createSingleCompressed(
        sources: List<ArchiveSource>,
        outputFile: File,
        wrap: (OutputStream) -> OutputStream
    ) {
        // Multiple sources or a directory are rejected before outputFile is opened, so no empty
        // output is left behind.
        if (sources.size != 1) throw UnsupportedOperationException("This format compresses a single file. Use tar.gz, tar.xz, tar.zst or zip for multiple files.")
        if (sources.first().isDirectory) throw UnsupportedOperationException("This format compresses a file, not a folder. Use zip, 7z or tar.")
        wrap(FileOutputStream(outputFile)).use { compressed ->
            sources.first().openStream().use { input -> input.copyTo(compressed) }
        }
    }

    /**
     * Writes directories as empty entries ending in "/" and files with sizes set before their
     * data. Files of unknown size are buffered in memory to learn the size.
     */
    private fun writeTarEntries(sources: List<ArchiveSource>, tar: TarArchiveOutputStream) {
        // POSIX mode stores names longer than the classic 100-byte tar field in PAX headers
        // instead of failing.
        tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
        sources.forEach { source ->
            if (source.isDirectory) {
                // The trailing slash makes the tar entry a directory, e.g. "docs" and "docs/" both
                // become "docs/".
                val directoryName = source.name.sanitizeEntryName().trimEnd('/') + "/"
                val entry = TarArchiveEntry(directoryName)
                tar.putArchiveEntry(entry)
                tar.closeArchiveEntry()
            } else {
                // Tar headers need the size up front, so a source with size -1 is read fully once,
                // and those bytes are written below.
                val cachedBytes = if (source.size >= 0L) null else source.openStream().use { it.readBytes() }
                val entrySize = if (source.size >= 0L) source.size else cachedBytes!!.size.toLong()
                val entry = TarArchiveEntry(source.name.sanitizeEntryName()).apply { size = entrySize }
                // When source.size is set, the stream must deliver exactly that many bytes,
                // because the entry header already declares it.
                tar.putArchiveEntry(entry)
                cachedBytes?.let { tar.write(it) } ?: source.openStream().use { input -> input.copyTo(tar) }
                tar.closeArchiveEntry()
            }
        }
    }

    /**
     * Clamps the level to 1..9, e.g. 0 becomes 1 and 12 becomes 9, and buffers the output before
     * it is compressed.
     */
    private fun zstdOutput(output: OutputStream, compressionLevel: Int): ZstdCompressorOutputStream {
        return ZstdCompressorOutputStream.builder()
            .setOutputStream(output.buffered())
            .setLevel(compressionLevel.coerceIn(1, 9))
            .get()
    }

    /**
     * Within this object this replaces the standard buffered(). A stream that is already buffered
     * is returned as is, so no second buffer layer is added.
     */
    private fun InputStream.buffered(): BufferedInputStream {
        return this as? BufferedInputStream ?: BufferedInputStream(this)
    }

    /**
     * Same rule for output streams: existing buffering is reused instead of wrapped again.
     */
    private fun OutputStream.buffered(): BufferedOutputStream {
        return this as? BufferedOutputStream ?: BufferedOutputStream(this)
    }

    /**
     * Concatenated gzip members are decoded by default, so a multi-member .gz produces all of its
     * data instead of stopping after the first member.
     */
    private fun gzipInput(input: InputStream, decompressConcatenated: Boolean = true): GzipCompressorInputStream {
        return GzipCompressorInputStream.builder().setInputStream(input.buffered()).setDecompressConcatenated(decompressConcatenated).get()
    }

    /**
     * Same concatenation default for xz streams.
     */
    private fun xzInput(input: InputStream, decompressConcatenated: Boolean = true): XZCompressorInputStream {
        return XZCompressorInputStream.builder().setInputStream(input.buffered()).setDecompressConcatenated(decompressConcatenated).get()
    }

    /**
     * Builds zip4j settings for one entry. Level 0 or below stores without compression, higher
     * levels deflate at a mapped strength, and directories always store.
     */
    private fun zipParameters(
        fileName: String,
        password: String?,
        compressionLevel: Int,
        isDirectory: Boolean,
        encryption: CreateEncryption,
        cachedBytes: ByteArray?
    ): ZipParameters {
        return ZipParameters().apply {
            // The method is chosen from the raw level, while the strength below uses the clamped
            // level, e.g. 12 gives DEFLATE with ULTRA, and -3 gives STORE with NO_COMPRESSION.
            compressionMethod = if (compressionLevel <= 0) CompressionMethod.STORE else CompressionMethod.DEFLATE
            setCompressionLevel(
                when (compressionLevel.coerceIn(0, 9)) {
                    0 -> CompressionLevel.NO_COMPRESSION
                    1 -> CompressionLevel.FASTEST
                    2 -> CompressionLevel.FASTER
                    3 -> CompressionLevel.FAST
                    4 -> CompressionLevel.MEDIUM_FAST
                    5 -> CompressionLevel.NORMAL
                    6 -> CompressionLevel.HIGHER
                    7 -> CompressionLevel.MAXIMUM
                    8 -> CompressionLevel.PRE_ULTRA
                    else -> CompressionLevel.ULTRA
                }
            )
            // Directories override both settings, since they carry no data.
            if (isDirectory) {
                compressionMethod = CompressionMethod.STORE
                setCompressionLevel(CompressionLevel.NO_COMPRESSION)
            }
            // A blank name leaves fileNameInZip unset, so zip4j's own default naming applies.
            if (fileName.isNotBlank()) {
                fileNameInZip = if (isDirectory) {
                    fileName.sanitizeEntryName().trimEnd('/') + "/"
                } else {
                    fileName.sanitizeEntryName()
                }
            }
            if (!password.isNullOrEmpty()) {
                setEncryptFiles(true)
                when (encryption) {
                    CreateEncryption.ZIP_STANDARD -> {
                        setEncryptionMethod(EncryptionMethod.ZIP_STANDARD)
                        // The CRC is computed from the cached bytes, so it is known before the
                        // entry is written.
                        if (cachedBytes != null) {
                            val crc = CRC32()
                            crc.update(cachedBytes)
                            entryCRC = crc.value
                        }
                    }
                    CreateEncryption.ZIP_AES_128 -> {
                        setEncryptionMethod(EncryptionMethod.AES)
                        setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_128)
                    }
                    else -> {
                        // DEFAULT, ZIP_AES_256 and the unreachable 7z option all fall through to
                        // AES-256.
                        setEncryptionMethod(EncryptionMethod.AES)
                        setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256)
                    }
                }
            }
        }
    }

    /**
     * Copies the input to a temporary file whose extension keeps the format, e.g. "pkg.tar.gz"
     * gives a ".tar.gz" suffix. The input is closed, and the caller must delete the file.
     */
    private fun createTempArchiveFile(input: InputStream, fileName: String): File {
        // A name with no extension gets the "archive" suffix. Slashes are replaced on the next
        // line so the suffix stays within one name segment.
        val suffix = normalizedFormat(fileName).ifBlank { "archive" }
        val file = File.createTempFile("ultra_archive_", ".${suffix}".replace('/', '_'))
        // If copying fails, the partial file is deleted before the error is rethrown, so no
        // temporary file is left behind.
        try {
            input.use { source -> file.outputStream().use { output -> source.copyTo(output) } }
        } catch (error: Exception) {
            file.delete()
            throw error
        }
        return file
    }

    /**
     * Maps an entry name to a file under destDir, or throws SecurityException when the resolved
     * path would leave destDir.
     */
    private fun safeChild(destDir: File, entryName: String): File {
        val normalizedName = entryName.sanitizeEntryName()
        val out = File(destDir, normalizedName)
        // Both paths are canonical, so symbolic links already inside destDir are resolved before
        // the prefix test.
        val destPath = destDir.canonicalFile.toPath()
        val outPath = out.canonicalFile.toPath()
        // startsWith compares whole path components, so "/out/data2" is not taken as being inside
        // "/out/data".
        if (!outPath.startsWith(destPath)) throw SecurityException("Archive entry outside destination: $entryName")
        return out
    }

    /**
     * Turns backslashes into slashes and drops empty, "." and ".." parts, e.g. "..\\a\\.\\b//c"
     * gives "a/b/c". A name with nothing left, such as "/", becomes "file".
     */
    private fun String.sanitizeEntryName(): String {
        return replace('\\', '/')
            .split('/')
            .filter { it.isNotBlank() && it != "." && it != ".." }
            .joinToString("/")
            .ifBlank { "file" }
    }
}
