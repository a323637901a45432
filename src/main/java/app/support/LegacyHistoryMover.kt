/*
 * Moves legacy history storage to the scoped location on API 26 and later, logging every outcome.
 * It does nothing when both paths are equal, when the source is missing or when the destination
 * already exists. A repeated run therefore leaves an earlier move untouched.
 */
package app.support

import androidx.annotation.RequiresApi
import app.core2.FileUtils
import app.history2.Task2
import app.ui.AppGlobals
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path

@RequiresApi(api = 26)
class LegacyHistoryMover(private val legacyPath: String, private val scopedPath: String) : Task2 {
    override fun run() {
        // The paths are compared as raw strings, so two spellings of one location get past this
        // check.
        if (legacyPath.compareTo(scopedPath) == 0) {
            AppGlobals.logSink.debug("(HISTORY) Moving skipped (legacy and scoped history are the same)")
            return
        }
        val src: Path?
        val dest: Path?
        try {
            src = FileSystems.getDefault().getPath(legacyPath)
            if (src == null) {
                return
            }
            dest = FileSystems.getDefault().getPath(scopedPath)
            if (dest == null) {
                return
            }
        } catch (ex: Throwable) {
            AppGlobals.logSink.error("(HISTORY) Moving failed to initialize", ex)
            return
        }

        if (!Files.exists(src)) {
            AppGlobals.logSink.info("(HISTORY) Moving skipped (legacy history doesn't exist)")
            return
        }
        if (Files.exists(dest)) {
            AppGlobals.logSink.info("(HISTORY) Moving skipped (scoped history already exists)")
            return
        }

        AppGlobals.logSink.info("(HISTORY) Moving from [$legacyPath] to [$scopedPath]")

        try {
            // The parent folder is created first because Files.move does not create missing
            // directories. Without it, the move throws and only the failure is logged.
            FileUtils.createFolder(dest?.parent?.toAbsolutePath().toString())
            Files.move(src, dest)
            AppGlobals.logSink.info("(HISTORY) Moving completed")
        } catch (ex: Throwable) {
            AppGlobals.logSink.error("(HISTORY) Moving failed to complete", ex)
        }
    }
}
