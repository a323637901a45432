/*
 * Declares file operations over java.io.File: existence, size, touch, delete, stream reads and
 * writes, opening, and moving one file to another.
 */
package storage

import app.bytes.FileStream
import app.bytes.InvertedEntry
import java.io.File

interface FileStore {
    fun exists(file: File): Boolean
    fun size(file: File): Long
    fun touch(file: File)
    fun delete(file: File)
    fun read(file: File): FileStream
    fun write(file: File): InvertedEntry
    fun open(file: File): FileStream
    fun move(filea: File, fileb: File)
}
