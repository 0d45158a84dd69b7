/*
 * The project's own class, not part of commons-compress: SevenZOutputFile encrypts the content of
 * an archive with a password but writes its header, and so the file names, in plain. encryptHeader
 * rewrites such an archive in place so that the header is stored as an encoded header encrypted
 * with the AES-256 + SHA-256 coder, and the start header points to it. It lives in the library's
 * package to reuse AES256Options, AES256SHA256Decoder.encode and the method's id.
 */
package org.apache.commons.compress.archivers.sevenz

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

object SevenZHeaderEncryptor {
    fun encryptHeader(file: File, password: CharArray) {
        RandomAccessFile(file, "rw").use { archive ->
            val start = ByteArray(SevenZFile.SIGNATURE_HEADER_SIZE)
            archive.readFully(start)
            val startHeader = ByteBuffer.wrap(start).order(ByteOrder.LITTLE_ENDIAN)
            // The start header holds the offset of the header after the signature header, its size
            // and its CRC.
            val headerOffset = startHeader.getLong(12)
            val header = ByteArray(startHeader.getLong(20).toInt())
            archive.seek(SevenZFile.SIGNATURE_HEADER_SIZE + headerOffset)
            archive.readFully(header)

            val options = AES256Options(password)
            val coder = AES256SHA256Decoder()
            val encrypted = ByteArrayOutputStream().also { bytes ->
                coder.encode(bytes, options).use { it.write(header) }
            }.toByteArray()
            val properties = coder.getOptionsAsProperties(options)

            // The encrypted header becomes a packed stream of its own, right where the plain header
            // was, and the encoded header that follows it describes how to unpack it.
            val encodedBytes = ByteArrayOutputStream()
            DataOutputStream(encodedBytes).apply {
                write(NID.kEncodedHeader)
                write(NID.kPackInfo)
                writeNumber(headerOffset)
                writeNumber(1)
                write(NID.kSize)
                writeNumber(encrypted.size.toLong())
                write(NID.kEnd)
                write(NID.kUnpackInfo)
                write(NID.kFolder)
                writeNumber(1)
                write(0)
                writeNumber(1)
                val methodId = SevenZMethod.AES256SHA256.id
                write(methodId.size or 0x20)
                write(methodId)
                writeNumber(properties.size.toLong())
                write(properties)
                write(NID.kCodersUnpackSize)
                writeNumber(header.size.toLong())
                write(NID.kCRC)
                write(1)
                writeInt(Integer.reverseBytes(crc(header)))
                write(NID.kEnd)
                write(NID.kEnd)
            }
            val encodedHeader = encodedBytes.toByteArray()
            archive.seek(SevenZFile.SIGNATURE_HEADER_SIZE + headerOffset)
            archive.write(encrypted)
            archive.write(encodedHeader)
            archive.setLength(archive.filePointer)

            startHeader.putLong(12, headerOffset + encrypted.size)
            startHeader.putLong(20, encodedHeader.size.toLong())
            startHeader.putInt(28, crc(encodedHeader))
            startHeader.putInt(8, crc(start, 12, 20))
            archive.seek(0)
            archive.write(start)
        }
    }

    private fun crc(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size): Int =
        CRC32().apply { update(bytes, offset, length) }.value.toInt()

    // 7z's variable-length number: the leading one bits of the first byte count the bytes that
    // follow, little-endian, and its remaining bits hold the highest part of the value.
    private fun DataOutputStream.writeNumber(value: Long) {
        var first = 0
        var mask = 0x80
        var extra = 0
        while (extra < 8 && value >= 1L shl (7 * (extra + 1))) {
            first = first or mask
            mask = mask ushr 1
            extra++
        }
        if (extra < 8) first = first or (value ushr (8 * extra)).toInt()
        write(first)
        for (index in 0 until extra) write((value ushr (8 * index)).toInt() and 0xff)
    }
}
