/*
 * Keeps an in-memory log of timestamped, level-tagged lines, can echo each line to the console,
 * and drops the oldest lines once their total length exceeds a limit set by the debug level. Each
 * log call builds a line in writeEntry and appends it through addEntry. Appending and trimming
 * happen under a lock on the entries deque, and setLevel and getEntries take the same lock.
 * getEntries returns the lines stamped at or after a given base time, together with the newest
 * stamp as a version.
 */
package com.seldezo.platform

import app.device.Clock
import app.session.CrashReporter
import app.session.StringUtils
import com.seldezo.core.AudioUtils
import com.seldezo.core.LogBundle
import com.seldezo.core.LogWriter
import java.util.ArrayDeque
import java.util.Calendar
import java.util.Locale

class LogBuffer(private val logToConsole: Boolean) : LogWriter {

    private fun addEntry(line: String) {
        synchronized(entries) {
            // The limit is computed lazily on the first entry. updateLimit sets maxBytes before
            // its own logWarning calls re-enter here, so this branch is not taken again.
            if (maxBytes == 0L) {
                updateLimit()
            }
            // Entries are stamped with Clock.getBaseTime(), which getEntries filters on.
            val entry = LogEntry(Clock.getBaseTime(), line)
            entries.add(entry)
            totalBytes += entry.length.toLong()
            trimToLimit()
        }
    }

    private fun updateLimit() {
        val level = debugLevel
        // Level 0 gives a limit of 65536 characters, and any other level gives 655360.
        val size = if (level == 0) baseLimit else 10 * baseLimit
        maxBytes = size
        logWarning("Debug level is set to $level")
        logWarning("Log size is set to ${maxBytes / 1024} Kbytes")
    }

    private fun trimToLimit() {
        // Lengths are counted in characters. For example, a total of 65530 plus a 20-character
        // line gives 65550, so the oldest lines are dropped until the total is at most 65536.
        while (totalBytes > maxBytes && entries.size > 0) {
            val entry = entries.remove()
            totalBytes -= entry.length.toLong()
        }
    }

    private fun writeEntry(level: String, message: String) {
        CrashReporter.logObject(message)
        
        // If the calendar cannot be obtained, the time falls back to 00:00:00.000.
        val now = try {
            Calendar.getInstance()
        } catch (t: Throwable) {
            null
        }
        val hour: Int
        val minute: Int
        val second: Int
        val millisecond: Int
        if (now != null) {
            hour = now.get(Calendar.HOUR_OF_DAY)
            minute = now.get(Calendar.MINUTE)
            second = now.get(Calendar.SECOND)
            millisecond = now.get(Calendar.MILLISECOND)
        } else {
            millisecond = 0
            hour = 0
            minute = 0
            second = 0
        }
        val time = String.format(Locale.ROOT, "%02d:%02d:%02d.%03d", hour, minute, second, millisecond)
        val line = "[$level] $time ${
            StringUtils.replaceAll(
                message,
                "\n\n",
                "\n"
            )
        }"
        addEntry(line)
        if (logToConsole) {
            AudioUtils.logDebug(line)
        }
    }

    override fun logInfo(entry: String) {
        if (!logToConsole) return
        writeEntry("d", "   ***   $entry")
    }

    override fun getLevel(): Int {
        return debugLevel
    }

    override fun setLevel(level: Int) {
        synchronized(entries) {
            if (debugLevel != level) {
                debugLevel = level
                // The limit is recomputed and the buffer trimmed at once, so lowering the level to
                // 0 shrinks a buffer that has already grown large.
                updateLimit()
                trimToLimit()
            }
        }
    }

    override fun logError(entry: String, error: Throwable?) {
        if (error != null) {
            writeEntry("e", "$entry (${error.javaClass.name}; ${error.message})")
        } else {
            writeEntry("e", entry)
        }
    }

    override fun logDebug(entry: String) {
        writeEntry("d", entry)
    }

    override fun logWarning(entry: String) {
        writeEntry("i", entry)
    }

    override fun getEntries(date: Long): LogBundle {
        synchronized(entries) {
            val eligible = ArrayList<LogEntry>()
            for (entry in entries) {
                if (entry.time >= date) {
                    eligible.add(entry)
                }
            }
            val lines = eligible.map { it.line }.toTypedArray()
            // The version is the newest stamp in the whole buffer, not only among the returned
            // lines, and it is 0 when the buffer is empty.
            val latest = entries.maxByOrNull { it.time }
            val version = latest?.time ?: 0L
            return LogBundle(version, lines)
        }
    }

    class LogEntry(val time: Long, val line: String) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is LogEntry) return false
            if (time != other.time) return false
            if (line != other.line) return false
            return true
        }

        override fun hashCode(): Int {
            return 31 * time.hashCode() + line.hashCode()
        }

        override fun toString(): String {
            return "LogEntry(date=$time, line=$line)"
        }

        val length = line.length
    }

    private val entries = ArrayDeque<LogEntry>()
    private val baseLimit = 65536L
    private var debugLevel = 0
    private var maxBytes = 0L
    private var totalBytes = 0L
}
