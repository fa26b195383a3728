// Stand-in for the host ad SDK's task scheduler: runs a task on the main thread after a delay.
package ai.bellalin.prime

import ai.bellalin.common.utils.Logger
import android.os.Handler
import android.os.Looper

class TaskScheduler {
    private val handler = Handler(Looper.getMainLooper())

    fun schedule(priority: TaskPriority, delayMs: Long, task: () -> Unit) {
        Logger.iLog(TAG, "Scheduling $priority task in $delayMs ms")
        handler.postDelayed(task, delayMs)
    }

    private companion object {
        const val TAG = "TaskScheduler"
    }
}
