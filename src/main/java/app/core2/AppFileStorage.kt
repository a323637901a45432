package app.core2

import android.content.Context
import android.os.Build
import android.os.Environment
import app.chat.FileStorage
import java.io.File

/**
 * This class provides access to files.
 */
class AppFileStorage(private val folderName: String, private val context: Context) : FileStorage {
    /**
     * Returns the complete path to the specified file.
     *
     * @param external       `true` for the app's external files folder on Android 8+,
     *                       `false` for the app folder in the external storage.
     * @param path           The path to the file. If empty, returns the root folder.
     * @return The complete path to the file, or `null` if the path cannot be determined.
     */
    private fun getPath(external: Boolean, path: String): String? {
        val file: File = try {
            // The app-specific external folder is used only when requested and on Android 8 or
            // newer. Otherwise shared external storage is used.
            val appFolder = external && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            var dir: File = (if (appFolder) {
                context.getExternalFilesDir(null)

            } else {
                Environment.getExternalStorageDirectory()
            }) ?: return null
            // Only shared storage gets the folderName subfolder. For example, folderName "X" and
            // path "a.txt" on Android 7 give <external storage>/X/a.txt.
            if (!appFolder) {
                dir = File(dir, folderName)
            }
            // An empty path returns the base folder itself.
            if (!path.isNullOrEmpty()) {
                dir = File(dir, path)
            }
            dir
        } catch (ignore: Throwable) {
            return null
        }

        var result = file.absolutePath
        // Existing directories get a trailing slash so callers can append names. Files and missing
        // paths do not.
        if (file.isDirectory) {
            if (!result.endsWith("/")) {
                result += "/"
            }
        }

        return result
    }

    override fun getDirectory(subDir: String): String? {
        var result: String?
        try {
            // Points inside the app's internal files folder. Nothing is created.
            result = File(this.context.filesDir, subDir).absolutePath
        } catch (ignore: Throwable) {
            result = null
        }

        return result
    }

    /**
     * Returns the absolute path to the root of the app's external storage folder.
     *
     * @return The complete path, or `null` if the path cannot be determined.
     */
    override fun getRootDirectory(): String? {
        return this.getPath(true, "")
    }

    /**
     * Returns a potential path to the cache file.
     *
     * This does not check if this file exists.
     *
     * @param subFile The path of the cache file.
     * @return The path that can be used to create this file,
     * or `null` if the path cannot be determined.
     */
    override fun getCachedFile(subFile: String): String? {
        return this.getPath(true, subFile)
    }

    /**
     * Returns a potential path to the temp file.
     *
     * This does not check if this file exists.
     *
     * @param subFile The path of the temp file.
     * @return The path that can be used to create this file,
     * or `null` if the path cannot be determined.
     */
    override fun getTempFile(subFile: String): String? {
        // Temp files go to the shared storage folder, unlike cached files, which use the
        // app-specific one.
        return this.getPath(false, subFile)
    }
}
