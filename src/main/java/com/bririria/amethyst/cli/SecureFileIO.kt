/*
 * Replaces a file in three steps: write a dot-prefixed temp file in the target's folder, limit it
 * to the owner, then move it over the target in one atomic step. Readers therefore see either the
 * old or the new content whole. Permission changes run under runCatching, so they are skipped on
 * file systems without POSIX permissions.
 */
package com.bririria.amethyst.cli

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions

/** Files readable by the owner only, replaced through a temp file and an atomic move. */
object SecureFileIO {
    fun secureMkdirs(dir: File) {
        if (!dir.exists()) dir.mkdirs()
        runCatching { Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwx------")) }
    }

    fun writeBytesAtomic(file: File, bytes: ByteArray) {
        file.absoluteFile.parentFile?.let { secureMkdirs(it) }
        val tmp = File(file.absoluteFile.parentFile, ".${file.name}.tmp")
        tmp.writeBytes(bytes)
        runCatching { Files.setPosixFilePermissions(tmp.toPath(), PosixFilePermissions.fromString("rw-------")) }
        // ATOMIC_MOVE makes Files.move throw rather than fall back to copying when one-step
        // replacement is not possible.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    fun writeTextAtomic(file: File, text: String) = writeBytesAtomic(file, text.encodeToByteArray())
}
