package unnamed

import java.io.File
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes each uncaught exception's stack trace to a file of its own in the given folder, then hands
 * the exception on to the handler that was in place before, so the app still crashes as usual.
 */
class CustomizedExceptionHandler(private val localPath: String) : Thread.UncaughtExceptionHandler {

    private val defaultHandler: Thread.UncaughtExceptionHandler? =
        Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            val time = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date())
            PrintWriter(File(localPath, "crash_$time.txt")).use { throwable.printStackTrace(it) }
        } catch (e: Exception) {
            // An unwritable folder must not hide the original crash.
            e.printStackTrace()
        }
        defaultHandler?.uncaughtException(thread, throwable)
    }
}
