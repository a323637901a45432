/*
 * Manages a folder of user sound files under the file storage's cached "sounds" path. It lists
 * files with a size check and a wave check, deletes and imports files, and moves legacy alert
 * files into the folder once. Deletes and imports run on the background scheduler and then post
 * listener notifications to the main scheduler. Listeners are kept in a set with no lock, so
 * adding, removing and notifying should all happen on one thread. The folder is created by browse,
 * which runs before each write.
 */
package app.caldalor

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import app.chat.FileStorage
import app.core.Scheduler
import app.core2.FileUtils
import app.core2.ImageUtils
import app.settings2.ConfigAccess
import app.ui.AppGlobals
import app.ui.KeyValueStore
import com.seldezo.platform.audio.WaveFileImpl
import com.seldezo.ui.SeldezoBaseApplication
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.LinkedHashSet

class SoundFilesImpl internal constructor(
    private val settings: FileStorage?,
    private val backgroundRunner: Scheduler,
    private val mainRunner: Scheduler,
    private val prefs: KeyValueStore
) : SoundPicker {
    /**
     * Computed once, at construction. It is empty when there is no storage or no cached path. Only
     * displayName reads it; the other methods look the path up again.
     */
    private val soundsDir: String = settings?.getCachedFile(CACHE_FILE_NAME) ?: ""
    /**
     * The set keeps insertion order and holds no duplicates, so a listener added twice is notified
     * once.
     */
    private val listeners = LinkedHashSet<SoundPicker.SoundPickerListener>()

    override val displayName: String
        get() = soundsDir

    /**
     * Gives an empty list when the storage or the path is missing, when the path is not a listable
     * directory, or when reading fails. Otherwise it gives one entry per file, in the order
     * listFiles returns them.
     */
    override val sounds: List<SoundPicker.SoundFileInfo>
        get() {
            val storage = settings ?: return emptyList()

            val soundsDir = storage.getCachedFile(CACHE_FILE_NAME) ?: return emptyList()
            return try {
                // Each entry checks the file's size and opens it as a wave file, so this getter
                // does file I/O on the caller's thread.
                File(soundsDir).listFiles()?.map { file ->
                    toSoundFileInfo(file)
                } ?: emptyList()
            } catch (ex: Throwable) {
                emptyList()
            }
        }

    /**
     * Posts a deletion of the file at this path to the background scheduler; listeners are then
     * notified on the main scheduler.
     */
    override fun selectSound(path: String) {
        backgroundRunner.post { deleteSoundFile(path) }
    }

    /**
     * Creates the sounds folder only if it is missing. With no storage nothing happens, and a
     * SecurityException is swallowed.
     */
    override fun browse() {
        val soundsPath = settings?.getCachedFile(CACHE_FILE_NAME)
        try {
            if (soundsPath != null && !File(soundsPath).exists()) {
                FileUtils.createFolder(soundsPath)
            }
        } catch (ex: SecurityException) {
        }
    }

    override fun addListener(listener: SoundPicker.SoundPickerListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: SoundPicker.SoundPickerListener) {
        listeners.remove(listener)
    }

    /**
     * One-time migration: for each setting with a value, moves the legacy file
     * filesDir/alert-<name>.wav into the sounds folder as <name>.wav and points the setting at the
     * new file. The done flag is written after the loop even when some moves failed, so those
     * files are not retried.
     */
    override fun bindSetting(config: ConfigAccess) {
        if (prefs.getInt2("migration_performed", 0) == 1) {
            return // Migration was performed before. Nothing to do.
        }

        val packageDir = AppGlobals.appContext.filesDir
        // This early return, and the one for a missing sounds path, leaves the flag unset, so the
        // migration runs again on the next call.
        if (!packageDir.isDirectory || !packageDir.exists()) {
            AppGlobals.logSink.error("(SETTINGS) Unable to find files dir to migrate user notification settings", null)
            return
        }

        // The two lookups by key use !!, so a config lacking either key throws here before any
        // file is moved.
        val notificationEntries = listOf(
            config.fileIncomingEntry(),
            config.fileCtsEntry(),
            config.filePttUpEntry(),
            config.fileIncomingOverEntry(),
            config.fileErrorEntry(),
            config.fileCallAlertEntry(),
            config.fileUserTextMessageEntry(),
            config.findStringSetting("fileImage")!!,
            config.findStringSetting("fileLocation")!!,
            config.fileConnectionLostEntry(),
            config.fileEmergencyIncomingEntry()
        )

        val sounds = settings?.getCachedFile(CACHE_FILE_NAME) ?: run {
            AppGlobals.logSink.error("(SETTINGS) Unable to access sounds directory", null)
            return
        }

        val soundsDir = File(sounds)
        for (entry in notificationEntries) {
            val configPath = SeldezoBaseApplication.getInstance().filesDir.path
            // Yields null, and so skips the entry, when the files path is empty or the entry has
            // no value. Example: a files path of /files gets a separator appended, giving
            // /files/alert-<name>.wav, where the name is passed through ImageUtils.toLowerCase.
            val packagePath =
                (if (ImageUtils.isEmpty(configPath) || !entry.hasValue()) null
                else {
                    val path = if (configPath.endsWith(File.separator)) { configPath } else { "$configPath${File.separator}" }
                    val result = "${path}alert-${ImageUtils.toLowerCase(entry.name)}.wav"
                    AppGlobals.logSink.info("(SETTINGS) Legacy path for ${entry.name} is $result")
                    result
                }) ?: continue

            // The entry is skipped when the legacy file does not exist; the "custom sound" line is
            // logged either way.
            val packageFile = File(packagePath).let {
                AppGlobals.logSink.info("(SETTINGS) User set a custom sound previously for ${entry.name}.")
                if (it.exists()) {
                    it
                } else {
                    null
                }
            } ?: continue

            val externalFile = File(soundsDir, "${entry.name}.wav")
            AppGlobals.logSink.info("(SETTINGS) New path for ${packageFile.absolutePath} is ${externalFile.absolutePath}")

            // The sounds folder must exist before the move. If renameTo returns false, the failure
            // is logged and the setting keeps its old value.
            browse()
            if (!packageFile.renameTo(externalFile)) { // Move the file from the app files folder to the sounds folder
                AppGlobals.logSink.error("(SETTINGS) Unable to move ${packageFile.absolutePath}", null)
                continue
            }
            // Reached only after a successful move, so the setting then holds the new absolute
            // path.
            entry.value = externalFile.absolutePath
        }

        prefs.putInt("migration_performed", 1)
    }

    /**
     * A null uri is ignored. Otherwise the copy runs on the background scheduler, and listeners
     * are notified on the main scheduler after it finishes or throws. When there is no sounds
     * path, nothing is notified.
     */
    override fun importSound(uri: Uri?, forSoundName: String) {
        uri ?: return

        backgroundRunner.post {
            copySoundFile(uri, forSoundName)
        }
    }

    private fun copySoundFile(source: Uri, soundName: String) {
        // The literal is the same as CACHE_FILE_NAME, so the copy lands in the folder that the
        // sounds getter lists.
        val soundsPath = settings?.getCachedFile("sounds") ?: return

        // For content Uris the name comes from the provider's display-name column, and for other
        // Uris from the last path segment. Any error in the lookup gives null.
        val displayName = try {
            if (source.scheme == ContentResolver.SCHEME_CONTENT) getDisplayName(source) else source.lastPathSegment
        } catch (ignore: Throwable) {
            null
        }

        // Only the last name component is used so the copy stays inside the sounds folder
        val file = if (displayName.isNullOrEmpty()) "$soundName.wav" else File(displayName).name
        // Example: a display name of x/ring.wav becomes ring.wav, and a missing name with
        // soundName Alert becomes Alert.wav.
        val destination = File(soundsPath, file).absolutePath
        var stream: InputStream? = null
        var writer: FileUtils? = null
        try {
            browse()
            stream = ImageUtils.openUriStream(source)
            writer = FileUtils(destination, 1)
            val buf = ByteArray(1024)
            var totalRead = 0
            var isFail = false
            var isTooLarge = false
            var bytesRead = stream.read(buf)
            // Copies in 1024-byte chunks. It stops on a short write, on a read of 0 or -1, or once
            // the total exceeds the limit, and the partly written file is kept. Example: a 2 MB
            // source stops after 1025 chunks, leaving a 1,049,600-byte file that the sounds list
            // marks with error 1.
            while (!isFail && !isTooLarge && bytesRead > 0) {
                totalRead += bytesRead
                if (writer.readChunk(buf, 0, bytesRead) != bytesRead) {
                    isFail = true
                } else {
                    isTooLarge = totalRead > MAX_SOUND_FILE_SIZE_BYTES
                }
                bytesRead = stream.read(buf)
            }
            writer.close()
        } catch (ex: Throwable) {
            writer?.close()
            stream?.close()
            mainRunner.post { notifyListenersOnMain() }
            return
        }
        stream?.close()

        mainRunner.post {
            notifyListenersOnMain()
        }
    }

    /**
     * File.delete signals failure by returning false, which is ignored, so listeners are notified
     * whether or not the file was removed.
     */
    private fun deleteSoundFile(filePath: String) {
        try {
            File(filePath).delete()
            mainRunner.post { notifyListenersOnMain() }
        } catch (ignore: IOException) {
        }
    }

    /**
     * Reads the display-name column from the first row of the provider's cursor. Any failure
     * propagates to copySoundFile, which then names the file after soundName.
     */
    @SuppressLint("Recycle")
    private fun getDisplayName(sourceUri: Uri): String? {
        val result: String
        sourceUri.let {
            lateinit var cursor: Cursor
            try {
                cursor = AppGlobals.appContext.contentResolver.query(it, null, null, null, null)
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                cursor.moveToFirst()
                result = cursor.getString(index)
            } finally {
                cursor.close()
            }
        }
        return result
    }

    /**
     * Size is checked first, so an oversized file gets error 1 without being opened. Otherwise a
     * failed wave open gives 2 and a valid file 0. Example: a 1,048,577-byte file gets 1.
     */
    private fun toSoundFileInfo(file: File): SoundPicker.SoundFileInfo {
        // 1: file too large, 2: not a readable wave file
        var error = if (file.length() > MAX_SOUND_FILE_SIZE_BYTES) 1 else 0
        if (error == 0 && !WaveFileImpl().openFile(file.absolutePath)) {
            error = 2
        }
        return SoundPicker.SoundFileInfo(file.name, error, file.absolutePath)
    }

    /**
     * Iterates the set without a lock, so onChanged must not add or remove listeners while the
     * loop runs.
     */
    private fun notifyListenersOnMain() {
        for (l in listeners) {
            l.onChanged()
        }
    }

    companion object {
        /** ActionTask's call (kind 1): tells the listeners on the thread the task runs on. */
        @JvmStatic
        fun notifyListenersOnBackground(files: SoundFilesImpl) = files.notifyListenersOnMain()

        /** MultiDispatchRunnable's call: copies a picked sound into the sounds folder. */
        @JvmStatic
        fun copySoundFile(files: SoundFilesImpl, source: Uri, soundName: String) = files.copySoundFile(source, soundName)

        /** MultiTaskRunnable's call (its last kind), posted to the main scheduler. */
        @JvmStatic
        fun notifyListenersOnMain(files: SoundFilesImpl) = files.notifyListenersOnMain()

        /**
         * Name passed to getCachedFile to resolve the sounds folder.
         */
        private const val CACHE_FILE_NAME = "sounds"
        /**
         * 1024 × 1024 bytes; used by the copy loop's stop check and by the error 1 check in the
         * sounds list.
         */
        private const val MAX_SOUND_FILE_SIZE_BYTES = 1048576L
    }
}
