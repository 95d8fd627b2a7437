/*
 * Runs a calendar notification poll as a background job on an IO coroutine and reports the result
 * on the main thread, requesting a reschedule when the poll throws; stopping or destroying the
 * service cancels the coroutine.
 */
package online.elvotro.mapka.preview

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Polls calendar notifications in the background and asks for a retry when the poll fails.
 */
class CalendarNoticeJob : JobService() {
    private var task: Job? = null

    /**
     * Returning true keeps the job open until jobFinished is called.
     */
    override fun onStartJob(parameters: JobParameters) = true.also {
        task = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            var needsReschedule = false
            try {
                CalendarNotifications.poll(applicationContext)
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so it skips jobFinished rather than counting as
                // failure.
                throw e
            } catch (e: Exception) {
                needsReschedule = true
            }
            withContext(Dispatchers.Main) { jobFinished(parameters, needsReschedule) }
        }
    }

    override fun onStopJob(parameters: JobParameters): Boolean {
        task?.cancel()
        return true
    }

    override fun onDestroy() {
        task?.cancel()
        super.onDestroy()
    }
}
