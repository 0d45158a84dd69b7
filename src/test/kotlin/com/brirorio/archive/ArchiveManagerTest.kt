/*
 * Tests ArchiveManager end to end inside a JUnit temporary folder. Archives made by createArchive
 * are read back through extraction, listing and testing, and the tests also cover password
 * handling for each encryption, split volumes, read-only formats from bundled fixtures, refused
 * options, path containment and the mapping of names to formats. Three helpers serve the tests:
 * fixture copies a test resource into the temporary folder, extract unpacks into a fresh folder,
 * and filesIn maps each relative path to its text.
 */
package com.brirorio.archive

import com.brirorio.archive.ArchiveManager.ArchiveSource
import com.brirorio.archive.ArchiveManager.CreateEncryption
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.zip.GZIPInputStream

class ArchiveManagerTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val hello = "hello world\n"
    /**
     * The declared sizes match the byte counts of the content: "alpha\n" is 6 and "beta\n" is 5,
     * which later adds up to 11 bytes in the summary.
     */
    private val sources = listOf(
        ArchiveSource("docs", 0L, isDirectory = true) { "".byteInputStream() },
        ArchiveSource("docs/a.txt", 6L) { "alpha\n".byteInputStream() },
        ArchiveSource("b.txt", 5L) { "beta\n".byteInputStream() }
    )

    /**
     * The !! fails the test at once when the resource is missing.
     */
    private fun fixture(name: String): File =
        File(temp.root, name).also { file -> javaClass.getResourceAsStream("/fixtures/$name")!!.use { file.writeBytes(it.readBytes()) } }

    private fun extract(file: File, password: String? = null): File =
        temp.newFolder().also { ArchiveManager.extractArchive(file, destDir = it, password = password) }

    /**
     * Only regular files are kept, so directories appear only through the files inside them.
     */
    private fun filesIn(dir: File): Map<String, String> =
        dir.walkTopDown().filter { it.isFile }.associate { it.relativeTo(dir).invariantSeparatorsPath to it.readText() }

    @Test
    fun everyCreateFormatReadsBack() {
        for (format in ArchiveManager.createFormats) {
            // Single-stream formats get only b.txt, and extraction names the result after the
            // archive without its extension: "out".
            val single = format in setOf("gz", "xz", "zst", "bz2", "lzma", "lz4", "sz", "deflate")
            val input = if (single) sources.takeLast(1) else sources
            val output = ArchiveManager.createArchive(input, File(temp.newFolder(), "out.${ArchiveManager.outputExtension(format)}"), format)
            val expected = if (single) mapOf("out" to "beta\n") else mapOf("docs/a.txt" to "alpha\n", "b.txt" to "beta\n")
            assertEquals(format, expected, filesIn(extract(output)))
            if (!single) {
                assertEquals(format, setOf("docs", "docs/a.txt", "b.txt"), ArchiveManager.listArchive(output).map { it.name.trimEnd('/') }.toSet())
                // The expected summary follows from sources: 3 entries, 2 of them files and 1 a
                // directory, with 6 + 5 = 11 bytes.
                assertEquals(format, ArchiveManager.ArchiveSummary(3, 2, 1, 11), ArchiveManager.testArchive(output))
            }
        }
        // Intact headers over a damaged byte of entry data fail the test.
        val zip = ArchiveManager.createArchive(listOf(ArchiveSource("a.txt", 1200L) { hello.repeat(100).byteInputStream() }), File(temp.root, "bad.zip"), "zip")
        // The damage must leave the headers readable so that only the data check can catch it.
        val bytes = zip.readBytes()
        // Entry data starts after the 30-byte local header, the name and the extra field.
        val damaged = 30 + "a.txt".length + bytes[28] + 4
        bytes[damaged] = (bytes[damaged].toInt() xor 0x55).toByte()
        zip.writeBytes(bytes)
        assertThrows(Exception::class.java) { ArchiveManager.testArchive(zip) }
    }

    @Test
    fun zipPasswordsForEachEncryption() {
        for (encryption in listOf(CreateEncryption.ZIP_AES_256, CreateEncryption.ZIP_AES_128, CreateEncryption.ZIP_STANDARD)) {
            val zip = ArchiveManager.createArchive(sources, File(temp.newFolder(), "p.zip"), "zip", "secret", encryption = encryption)
            // Each encryption must show three outcomes: no password asks for one, a wrong password
            // fails, and the right one restores the content.
            assertThrows(ArchiveManager.PasswordRequiredException::class.java) { extract(zip) }
            assertThrows(Exception::class.java) { extract(zip, "wrong") }
            assertEquals(encryption.name, "alpha\n", filesIn(extract(zip, "secret"))["docs/a.txt"])
        }
        // A 7z encryption choice is refused for zip.
        assertThrows(UnsupportedOperationException::class.java) {
            ArchiveManager.createArchive(sources, File(temp.root, "x.zip"), "zip", "secret", encryption = CreateEncryption.SEVEN_Z_AES_256)
        }
    }

    @Test
    fun sevenZipPasswordHidesTheHeader() {
        val archive = ArchiveManager.createArchive(sources, File(temp.root, "p.7z"), "7z", "secret")
        // 7z stores names as UTF-16LE, so an unencrypted header would show "a.txt" when the bytes
        // are decoded that way.
        assertFalse(String(archive.readBytes(), Charsets.UTF_16LE).contains("a.txt"))
        assertThrows(ArchiveManager.PasswordRequiredException::class.java) { ArchiveManager.listArchive(archive) }
        assertThrows(Exception::class.java) { ArchiveManager.listArchive(archive, password = "wrong") }
        assertEquals(mapOf("docs/a.txt" to "alpha\n", "b.txt" to "beta\n"), filesIn(extract(archive, "secret")))
        // Made by 7-Zip itself with an encrypted header.
        assertThrows(ArchiveManager.PasswordRequiredException::class.java) { extract(fixture("tp.7z")) }
        assertEquals(hello, filesIn(extract(fixture("tp.7z"), "secret"))["hello.txt"])
        // Names in plain, content encrypted.
        assertThrows(ArchiveManager.PasswordRequiredException::class.java) { ArchiveManager.listArchive(fixture("tc.7z")) }
    }

    @Test
    fun splitVolumesReadBackWhole() {
        // A fixed seed gives the same 300,000 bytes on every run. Random bytes barely shrink, so
        // with format overhead they fill more than three 100,000-byte volumes.
        val big = ArchiveSource("big.bin", 300_000L) { java.util.Random(1).let { r -> ByteArray(300_000).also(r::nextBytes) }.inputStream() }
        for (format in listOf("zip", "7z")) {
            val dir = temp.newFolder()
            val first = ArchiveManager.createArchive(listOf(big), File(dir, "s.$format"), format, splitVolumeBytes = 100_000L)
            // createArchive returns the first volume, and extracting from it must read all four.
            assertEquals("s.$format.001", first.name)
            assertEquals(listOf("s.$format.001", "s.$format.002", "s.$format.003", "s.$format.004"), dir.list()!!.sorted())
            assertTrue(ArchiveManager.isArchiveName(first.name))
            assertEquals(300_000L, File(extract(first), "big.bin").length())
        }
        // tar does not split, so a split size is refused.
        assertThrows(UnsupportedOperationException::class.java) {
            ArchiveManager.createArchive(sources, File(temp.root, "s.tar"), "tar", splitVolumeBytes = 1000L)
        }
    }

    @Test
    fun readOnlyFamiliesExtract() {
        for (name in listOf("t.rar", "t.ar", "t.arj", "t.rpm")) {
            // These fixtures may nest hello.txt in a folder, so the entry is matched by its
            // suffix.
            assertEquals(name, hello, filesIn(extract(fixture(name))).entries.single { it.key.endsWith("hello.txt") }.value)
        }
        assertEquals(mapOf("hello.txt" to hello, "dir/inner.txt" to "inner file\n"), filesIn(extract(fixture("t.cpio"))))
        assertEquals(setOf("debian-binary", "control.tar.xz", "data.tar.xz"), ArchiveManager.listArchive(fixture("t.deb")).map { it.name }.toSet())
        // The ISO fixture is stored gzipped and is decompressed into the temporary folder before
        // extraction.
        val iso = File(temp.root, "t.iso").apply { writeBytes(GZIPInputStream(fixture("t.iso.gz").inputStream()).readBytes()) }
        assertEquals(mapOf("hello.txt" to hello, "dir/inner.txt" to "inner file\n"), filesIn(extract(iso)))
        // A single compressed file extracts to its name without the compression extension.
        for (name in listOf("hello.txt.br", "hello.txt.z", "hello.txt.snappy")) {
            assertEquals(name, mapOf("hello.txt" to hello), filesIn(extract(fixture(name))))
        }
        assertEquals(mapOf("big.txt" to hello.repeat(500)), filesIn(extract(fixture("big.txt.deflate64"))))
    }

    @Test
    fun zipsWithLzmaAndBzip2EntriesRead() {
        for (name in listOf("lzma.zip", "bzip2.zip")) {
            val zip = fixture(name)
            assertEquals(name, setOf("big.txt", "dir", "dir/inner.txt"), ArchiveManager.listArchive(zip).map { it.name.trimEnd('/') }.toSet())
            assertEquals(name, mapOf("big.txt" to hello.repeat(500), "dir/inner.txt" to "inner file\n"), filesIn(extract(zip)))
        }
        // Builds a zip with LZMA entries directly, then reads it back through extractArchive.
        val made = File(temp.root, "made.zip").also { ExtendedZipCompression.create(sources, it, ArchiveManager.CreateCompression.LZMA, 5) }
        assertEquals(mapOf("docs/a.txt" to "alpha\n", "b.txt" to "beta\n"), filesIn(extract(made)))
    }

    @Test
    fun createRefusesWhatTheFormatCannotHold() {
        assertThrows(UnsupportedOperationException::class.java) {
            // 7z refuses a compression level, tar refuses a password, and gz refuses more than one
            // source.
            ArchiveManager.createArchive(sources, File(temp.root, "x.7z"), "7z", compressionLevel = 9)
        }
        assertThrows(UnsupportedOperationException::class.java) {
            ArchiveManager.createArchive(sources, File(temp.root, "x.tar"), "tar", "secret")
        }
        assertThrows(UnsupportedOperationException::class.java) {
            ArchiveManager.createArchive(sources, File(temp.root, "x.gz"), "gz")
        }
        // An entry that climbs out of the destination lands inside it.
        val evil = File(temp.root, "e.tar")
        TarArchiveOutputStream(evil.outputStream()).use { tar ->
            tar.putArchiveEntry(TarArchiveEntry("../e.txt").apply { size = 2L })
            tar.write("ok".toByteArray())
            tar.closeArchiveEntry()
        }
        // The entry "../e.txt" ends up as e.txt inside the destination rather than beside it.
        assertEquals(mapOf("e.txt" to "ok"), filesIn(extract(evil)))
    }

    @Test
    fun namesMapToFormats() {
        // Matching ignores case and keeps two-part extensions; a volume suffix like .002 falls
        // back to the format before it.
        assertEquals("tar.gz", ArchiveManager.normalizedFormat("A.TAR.GZ"))
        assertEquals("7z", ArchiveManager.normalizedFormat("a.7z.002"))
        assertEquals("photos", ArchiveManager.stripArchiveExtension("photos.tar.zst"))
        assertEquals("photos", ArchiveManager.stripArchiveExtension("photos.zip.001"))
        assertTrue(ArchiveManager.isInstallBundle("game.xapk") && ArchiveManager.isInstallBundle("app.apkm"))
        assertFalse(ArchiveManager.isArchiveName("notes.txt"))
    }
}
