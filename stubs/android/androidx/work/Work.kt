// Stand-in for androidx.work (WorkManager), which no registry here serves: only the members the app calls.
package androidx.work

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class WorkerParameters

abstract class Worker(context: Context, params: WorkerParameters) {

    val applicationContext: Context = context.applicationContext

    abstract fun doWork(): Result

    class Result {
        companion object {
            fun success() = Result()
        }
    }
}

class PeriodicWorkRequest(val workerClass: Class<out Worker>, val intervalMillis: Long) {

    class Builder(val workerClass: Class<out Worker>, val repeatInterval: Long, val unit: TimeUnit) {
        fun build() = PeriodicWorkRequest(workerClass, unit.toMillis(repeatInterval))
    }
}

class WorkManager(val context: Context) {

    // Runs a new worker on a background thread at once and then after every interval.
    fun enqueue(request: PeriodicWorkRequest) {
        executor.scheduleAtFixedRate({
            request.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters()).doWork()
        }, 0, request.intervalMillis, TimeUnit.MILLISECONDS)
    }

    companion object {
        val executor = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }

        fun getInstance(context: Context) = WorkManager(context.applicationContext)
    }
}
