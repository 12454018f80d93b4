/*
 * Writes diagnostic events as CSV rows to a new timestamped file created, with its header, when
 * the logger is constructed. log appends and flushes one row per call under the object lock, and
 * close ends writing.
 */
package gr.dralemex.spike

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Append-only CSV diagnostic log, one file per logger. Each row:
 * ts_ms,device,run,event,eid,rssi,detail
 */
class RunLogger(dir: File, private val deviceId: String, private val run: String) {

    val file: File
    private val writer: BufferedWriter

    init {
        dir.mkdirs()
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
        file = File(dir, "${sanitize(run)}_${deviceId}_$stamp.csv")
        writer = BufferedWriter(FileWriter(file, true))
        writer.write("ts_ms,device,run,event,eid,rssi,detail\n")
        writer.flush()
    }

    @Synchronized
    fun log(event: String, eid: String = "", rssi: Int? = null, detail: String = "") {
        // runCatching swallows IO failures, including writes after close, so logging never throws
        // to the caller.
        runCatching {
            writer.write(
                "${System.currentTimeMillis()},$deviceId,${sanitize(run)},$event," +
                    "$eid,${rssi ?: ""},${detail.replace(',', ';').replace('\n', ' ')}\n"
            )
            writer.flush()
        }
    }

    @Synchronized
    fun close() {
        runCatching { writer.close() }
    }

    /**
     * Any character outside letters, digits, underscore and dash becomes an underscore, e.g. "run
     * 1" becomes "run_1"; an empty label becomes "run".
     */
    private fun sanitize(s: String) = s.replace(Regex("[^A-Za-z0-9_-]"), "_").ifEmpty { "run" }
}
