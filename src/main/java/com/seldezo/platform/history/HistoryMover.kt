/*
 * Moves a history file or directory from a legacy path to a scoped path, using java.nio.file.
 * run() compares the two path strings and resolves both on the default file system. It goes ahead
 * only when the source exists and the destination does not, so an existing destination is never
 * overwritten. It creates the destination's parent directory through FileLock before the move.
 * Every failure is logged and swallowed, so callers never see an exception.
 */
package com.seldezo.platform.history

import android.os.Build
import androidx.annotation.RequiresApi
import app.history.HistoryTask
import com.seldezo.platform.App
import com.seldezo.platform.FileLock
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path

@RequiresApi(Build.VERSION_CODES.O)
class HistoryMover(
    private val copyFrom: String,
    private val copyTo: String
) : HistoryTask {
    override fun run() {
        // This is an exact string match only. Two spellings of one location pass it, and the later
        // existence checks then decide.
        if (copyFrom.compareTo(copyTo) == 0) {
            App.getCoreSettings().logDebug("(HISTORY) Moving skipped (legacy and scoped history are the same)")
            return
        }

        var src: Path?
        var dst: Path?
        try {
            src = FileSystems.getDefault()?.getPath(copyFrom)
            if (src == null) {
                return
            }
            dst = FileSystems.getDefault()?.getPath(copyTo)
        } catch (t: Throwable) {
            App.getCoreSettings().logError("(HISTORY) Moving failed to initialize", t)
            return
        }
        if (dst == null) {
            return
        }
        if (!Files.exists(src)) {
            App.getCoreSettings().logWarning("(HISTORY) Moving skipped (legacy history doesn't exist)")
            return
        }
        if (Files.exists(dst)) {
            App.getCoreSettings().logWarning("(HISTORY) Moving skipped (scoped history already exists)")
            return
        }
        App.getCoreSettings().logWarning(StringBuilder().append("(HISTORY) Moving from [")
            .append(copyFrom).append("] to [").append(copyTo).append(']').toString())
        try {
            val dirs = dst.parent
            // The directory is created first because Files.move does not create missing parents of
            // the target.
            FileLock.createDirectory(dirs?.toAbsolutePath().toString())
            Files.move(src, dst)
            App.getCoreSettings().logWarning("(HISTORY) Moving completed")
        } catch (t: Throwable) {
            App.getCoreSettings().logError("(HISTORY) Moving failed to complete", t)
        }
    }
}
