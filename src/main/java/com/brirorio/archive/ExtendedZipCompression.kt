/*
 * Lists, creates and extracts ZIP archives whose entries use BZip2 or LZMA, with Commons Compress
 * handling the ZIP container and XZ for Java handling the LZMA coding. Creation compresses each
 * file into a temporary file in the output's directory. It then adds the bytes as a raw entry with
 * a CRC and sizes it computed itself. Last, it reopens the finished archive to patch
 * version-needed fields in place. Extraction makes two passes: the first checks every entry and
 * resolves its destination, and the second streams the data out, verifying the size and CRC of
 * each file. hasExtendedMethods switches to zip4j when the platform probe in isAvailable fails.
 */
package com.brirorio.archive

import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.lang.Short
import java.util.zip.CRC32
import java.util.zip.ZipEntry

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.archivers.zip.ZipMethod
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.tukaani.xz.LZMAInputStream
import org.tukaani.xz.LZMAOutputStream

internal object ExtendedZipCompression {
    /**
     * ZIP method IDs for BZip2 and LZMA. They are written into entry.method on creation and
     * compared with it when reading and patching versions.
     */
    private const val BZIP2 = 12
    private const val LZMA = 14
    /**
     * 64 MiB (67,108,864 bytes). An LZMA entry that declares a larger dictionary is rejected
     * before any decoder is built.
     */
    private const val MAX_LZMA_DICTIONARY = 64 * 1024 * 1024
    const val PLATFORM_REQUIREMENT =
        "ZIP LZMA/BZip2 and other extended ZIP methods require Android 8.0 or later. Use ZIP Deflate or a 7z archive on this device."

    // Platform support is detected by probing ZipEntry for its FileTime accessors.
    val isAvailable: Boolean by lazy {
        try {
            // Each of the three lookups must succeed; if any one is missing, the whole probe
            // yields false.
            ZipEntry::class.java.getMethod("getLastAccessTime")
            ZipEntry::class.java.getMethod("getLastModifiedTime")
            ZipEntry::class.java.getMethod("getCreationTime")
            true
        } catch (_: NoSuchMethodException) {
            false
        }
    }

    /**
     * Without platform support, success means zip4j parsed every header, so it returns false. An
     * UNKNOWN_COMPRESSION_METHOD anywhere in the cause chain becomes an
     * UnsupportedOperationException carrying PLATFORM_REQUIREMENT. Any other zip4j error is
     * rethrown unchanged.
     */
    fun hasExtendedMethods(file: File): Boolean {
        if (!isAvailable) {
            return try {
                net.lingala.zip4j.ZipFile(file).use { it.fileHeaders }
                false
            } catch (error: net.lingala.zip4j.exception.ZipException) {
                // The chain starts at the caught error itself, so a top-level
                // UNKNOWN_COMPRESSION_METHOD also matches.
                generateSequence(error as Throwable) { it.cause }
                    .any { it is net.lingala.zip4j.exception.ZipException &&
                        it.type == net.lingala.zip4j.exception.ZipException.Type.UNKNOWN_COMPRESSION_METHOD
                    }.let {
                        if (it) {
                            throw UnsupportedOperationException(PLATFORM_REQUIREMENT, error)
                        }
                        throw error
                    }
            }
        }
        return ZipFile.builder().setFile(file).get().use {
            // Returns true if any entry is not stored, deflated or the AES marker method. For
            // example, one entry with method 12 makes it true, while an archive of only deflated
            // entries gives false.
            it.entries.asSequence().any { entry ->
                entry.method !in setOf(ZipEntry.STORED, ZipEntry.DEFLATED, ZipMethod.AES_ENCRYPTED.code)
            }
        }
    }

    fun list(file: File, password: String?): List<ArchiveManager.ArchiveEntryInfo> {
        return ZipFile.builder().setFile(file).get().use { zip ->
            zip.entries.asSequence().map {
                // The condition is true when the password is null (null != false) or empty. A
                // single encrypted entry then aborts the whole listing.
                if (it.generalPurposeBit.usesEncryption() && password?.isEmpty() != false) {
                    throw ArchiveManager.PasswordRequiredException()
                }
                ArchiveManager.ArchiveEntryInfo(
                    it.name,
                    it.size,
                    it.compressedSize,
                    it.isDirectory,
                    it.time
                )
            }.toList()
        }
    }

    fun create(
        sources: List<ArchiveManager.ArchiveSource>,
        outputFile: File,
        method: ArchiveManager.CreateCompression,
        level: Int
    ) {
        // Only creation checks platform support; list and extract open the archive regardless.
        if (!isAvailable) {
            throw UnsupportedOperationException(PLATFORM_REQUIREMENT)
        }
        ZipArchiveOutputStream(outputFile).use { output ->
        output.setEncoding("UTF-8")
        sources.forEach { source ->
            val entryName =
                if (source.isDirectory) source.name.trimEnd('/') + "/" else source.name
            val entry = ZipArchiveEntry(entryName)
            if (source.isDirectory) {
                entry.method = ZipEntry.STORED
                entry.size = 0
                entry.compressedSize = 0
                entry.crc = 0
                // A directory is written raw as an empty stored entry, so no compressor is
                // involved and all sizes and the CRC stay zero.
                output.addRawArchiveEntry(entry, "".byteInputStream())
                return@forEach
            }
            // Each entry is compressed into a temporary file first and then added as raw data.
            val compressed = File.createTempFile(
                "pxl_zip_entry_",
                ".tmp",
                outputFile.absoluteFile.parentFile
            )
            try {
                val crc = CRC32()
                var uncompressedSize = 0L
                compressed.outputStream().buffered().use { fileOutput ->
                    val compressedOutput = when (method) {
                        ArchiveManager.CreateCompression.LZMA -> {
                            entry.method = LZMA
                            // Any method other than LZMA falls to the BZip2 branch below.
                            val options = ArchiveManager.mobileLzmaOptions(level)
                            // LZMA header: SDK version and properties size 5, then the properties byte and the little-endian dictionary size
                            fileOutput.write(byteArrayOf(9, 20, 5, 0))
                            fileOutput.write(
                                (options.lc + options.lp * 9 + options.pb * 45) and 0xff
                            )
                            repeat(4) {
                                // Writes dictSize low byte first, so 8 MiB (0x00800000) is written
                                // as 00 00 80 00. openEntry reads it back in the same order.
                                fileOutput.write((options.dictSize ushr (it * 8)) and 0xff)
                            }
                            // No end marker is written, so the data can only be decoded with the
                            // uncompressed size stored in the entry.
                            LZMAOutputStream(fileOutput, options, false)
                        }

                        else -> {
                            entry.method = BZIP2
                            // The level is clamped to the BZip2 block-size range: 0 becomes 1 and
                            // 12 becomes 9.
                            BZip2CompressorOutputStream(fileOutput, level.coerceIn(1, 9))
                        }
                    }
                    // CRC and uncompressed size are taken from the original bytes while
                    // compressing, so the raw entry can be added without a second read of the
                    // source.
                    compressedOutput.use { compressor ->
                        source.openStream().use { input ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                if (read == 0) continue
                                compressor.write(buffer, 0, read)
                                crc.update(buffer, 0, read)
                                uncompressedSize += read
                            }
                        }
                    }
                }
                // Sizes are read only after the compressor and file streams are closed, so
                // compressed.length() includes the compressor's final bytes.
                entry.size = uncompressedSize
                entry.compressedSize = compressed.length()
                entry.crc = crc.value
                // addRawArchiveEntry copies the temporary file byte for byte, using the method,
                // sizes and CRC set on the entry.
                compressed.inputStream().use { output.addRawArchiveEntry(entry, it) }
            } finally {
                // The temporary file is removed whether compression and copying succeed or throw.
                compressed.delete()
            }
        }
        }
        // Runs after the output stream is closed, because it reopens the finished file for reading
        // and patching.
        fixMinimumZipVersions(outputFile)
    }

    fun extract(
        file: File,
        password: String?,
        onEntry: ((String) -> Unit)?,
        destination: (String) -> File
    ): ArchiveManager.ArchiveSummary {
        return ZipFile.builder().setFile(file).get().use { zip ->
            val entries = zip.entries.asSequence().toList()
            entries.forEach { entry ->
                if (entry.generalPurposeBit.usesEncryption()) {
                    if (password?.isNotEmpty() == true) {
                        throw UnsupportedOperationException(
                            "Encrypted ZIP LZMA/BZip2 archives are not supported. Use ZIP Deflate or 7z."
                        )
                    }
                    throw ArchiveManager.PasswordRequiredException()
                }
                // LZMA entries skip canReadEntryData because openEntry decodes them itself.
                // Directories have no data to check.
                if (!entry.isDirectory && entry.method != LZMA && !zip.canReadEntryData(entry)) {
                    throw UnsupportedOperationException(
                        "Unsupported ZIP compression method ${entry.method} for ${entry.name}."
                    )
                }
                // Resolve every destination up front so an invalid path fails before anything is written.
                destination(entry.name)
            }
            var fileCount = 0
            var directoryCount = 0
            var totalBytes = 0L
            entries.forEach { entry ->
                onEntry?.invoke(entry.name)
                // The destination is resolved a second time here; the first pass only checked that
                // it resolves.
                val target = destination(entry.name)
                if (entry.isDirectory) {
                    // An existing directory is accepted; only a failed mkdirs on a missing one is
                    // an error.
                    if (!target.isDirectory && !target.mkdirs()) {
                        throw IOException("Cannot create directory: ${target.name}")
                    }
                    directoryCount++
                } else {
                    target.parentFile?.let {
                        if (!it.isDirectory && !it.mkdirs()) {
                            throw IOException("Cannot create directory: ${it.name}")
                        }
                    }
                    try {
                        val crc = CRC32()
                        var bytesWritten = 0L
                        openEntry(zip, entry).use { input ->
                            target.outputStream().buffered().use { output ->
                                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    if (read == 0) continue
                                    bytesWritten += read
                                    // The count is checked before writing each chunk. With
                                    // entry.size 100 and reads of 64 and 64, the second read makes
                                    // 128 and throws, so those bytes are never written.
                                    if (bytesWritten > entry.size) {
                                        throw IOException("Invalid ZIP entry size: ${entry.name}")
                                    }
                                    crc.update(buffer, 0, read)
                                    output.write(buffer, 0, read)
                                }
                            }
                        }
                        // A stream that ends early, or data whose CRC differs, fails even though
                        // every chunk passed the size check above.
                        if (bytesWritten != entry.size || crc.value != entry.crc) {
                            throw IOException("ZIP integrity check failed: ${entry.name}")
                        }
                        fileCount++
                        totalBytes += bytesWritten
                    } catch (exception: Exception) {
                        // Only the partial file is deleted; directories created for it remain, and
                        // files from earlier entries stay in place.
                        target.delete()
                        throw exception
                    }
                }
            }
            // The entry total counts files plus directories; totalBytes counts only file data.
            ArchiveManager.ArchiveSummary(
                fileCount + directoryCount,
                fileCount,
                directoryCount,
                totalBytes
            )
        }
    }

    private fun openEntry(zip: ZipFile, entry: ZipArchiveEntry): InputStream {
        if (entry.method != LZMA) {
            return zip.getInputStream(entry)
        }
        // Raw data is read so the ZIP LZMA header before the LZMA stream can be parsed here.
        val compressed = zip.getRawInputStream(entry).buffered()
        val input = DataInputStream(compressed)
        try {
            // LZMA SDK version, not checked
            input.readUnsignedShort()
            // Read byte by byte because DataInputStream is big-endian and this field is
            // little-endian; bytes 05 00 give 5.
            val propertiesSize = input.readUnsignedByte() or (input.readUnsignedByte() shl 8)
            if (propertiesSize != 5) throw IOException("Unsupported ZIP LZMA properties")
            val properties = input.readByte()
            var dictionarySize = 0L
            // Dictionary size is assembled little-endian into a Long, so a top byte of 0xFF cannot
            // turn negative before the limit check.
            repeat(4) { index ->
                dictionarySize = dictionarySize or
                    (input.readUnsignedByte().toLong() shl (index * 8))
            }
            if (dictionarySize > MAX_LZMA_DICTIONARY) {
                throw IOException("ZIP LZMA dictionary is too large for this device")
            }
            // Flag bit 1 marks a stream terminated by an end marker
            val unknownSize = entry.rawFlag and 2 != 0
            // -1 tells LZMAInputStream that the size is unknown and an end marker ends the stream.
            // Otherwise decoding stops after entry.size bytes.
            val uncompressedSize = if (unknownSize) -1L else entry.size

            return LZMAInputStream(
                input,
                uncompressedSize,
                properties,
                dictionarySize.toInt()
            )
        } catch (exception: Exception) {
            // Closing the wrapper also closes the raw entry stream when the header is bad. On
            // success the caller owns and closes the returned stream.
            input.close()
            throw exception
        }
    }

    // Raises the "version needed to extract" fields of the local and central headers for BZip2/LZMA entries.
    private fun fixMinimumZipVersions(file: File) {
        // The archive is read again so that entries carry their real header and data offsets.
        val entries = ZipFile.builder().setFile(file).get().use { zip ->
            zip.entries.asSequence().toList()
        }
        // The central directory is taken to start where the furthest entry data ends. For data
        // ending at 120 and 300, the walk starts at 300.
        val centralOffset = entries.drop(1).fold(
            entries.first().dataOffset + entries.first().compressedSize
        ) { maxOffset, entry ->
            maxOf(maxOffset, entry.dataOffset + entry.compressedSize)
        }
        RandomAccessFile(file, "rw").use { raf ->
            entries.forEach { entry ->
                raf.seek(entry.localHeaderOffset + 4)
                raf.writeMinimumVersion(entry.method)
            }
            var headerOffset = centralOffset
            repeat(entries.size) {
                raf.seek(headerOffset)
                // readInt is big-endian, so the bytes are reversed before being compared with the
                // central header signature 0x02014b50.
                if (Integer.reverseBytes(raf.readInt()) != 0x02014b50) {
                    throw IOException("Invalid generated ZIP directory")
                }
                // Central header layout used here: method at 10, version needed at 6, and the
                // name, extra and comment lengths at 28, 30 and 32.
                raf.seek(headerOffset + 10)
                val method = Short.reverseBytes(raf.readShort()).toInt() and 0xffff
                raf.seek(headerOffset + 6)
                raf.writeMinimumVersion(method)
                raf.seek(headerOffset + 28)
                val nameLength = Short.reverseBytes(raf.readShort()).toInt() and 0xffff
                val extraLength = Short.reverseBytes(raf.readShort()).toInt() and 0xffff
                val commentLength = Short.reverseBytes(raf.readShort()).toInt() and 0xffff
                // The next header follows the 46-byte fixed part and its variable fields: a 5-byte
                // name with no extra or comment moves ahead 51 bytes.
                headerOffset += 46L + nameLength + extraLength + commentLength
            }
        }
    }

    // Writes max(current, required) as a little-endian version at the current position.
    private fun RandomAccessFile.writeMinimumVersion(method: Int) {
        // Reading the current value advances the file pointer, so the start is saved to overwrite
        // the same two bytes.
        val position = filePointer
        val current = Short.reverseBytes(readShort()).toInt() and 0xffff
        val required = when (method) {
            // Version values are major * 10 + minor, so 46 is 4.6 and 63 is 6.3. Other methods
            // keep their current value, so the rewrite changes nothing.
            BZIP2 -> 46
            LZMA -> 63
            else -> current
        }
        seek(position)
        // writeShort is big-endian, so the value is reversed first: version 63 (0x003F) is stored
        // as 3F 00. A higher existing value is kept, so 20 becomes 46 for BZip2 but 63 stays 63.
        writeShort(Short.reverseBytes(maxOf(current, required).toShort()).toInt())
    }
}
