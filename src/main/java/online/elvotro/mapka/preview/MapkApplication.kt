/*
 * Installs a process-wide hook at startup that records each uncaught exception locally, then
 * defers to the earlier handler.
 */
package online.elvotro.mapka.preview

import android.app.Application
import android.os.Process
import kotlin.system.exitProcess

class MapkApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            LocalDiagnostics.record(this, "crash", error)
            // Without an earlier handler the process is killed, then exitProcess(10).
            previous?.uncaughtException(thread, error)
                ?: Process.killProcess(Process.myPid()).also { exitProcess(10) }
        }
    }
}
