// Stand-in for the host ad SDK's logger: the module's log calls go to android.util.Log.
package ai.bellalin.common.utils

import android.util.Log

class Logger {
    companion object {
        private const val DEFAULT_TAG = "Bellalin"

        fun iLog(tag: String?, message: String, throwable: Throwable? = null) {
            Log.i(tag ?: DEFAULT_TAG, message, throwable)
        }

        fun wLog(tag: String?, message: String) {
            Log.w(tag ?: DEFAULT_TAG, message)
        }

        /**
         * Level 1 is an error, 2 a warning, 3 information; any other level is debug.
         */
        fun log(level: Int, tag: String?, message: String) {
            when (level) {
                1 -> Log.e(tag ?: DEFAULT_TAG, message)
                2 -> Log.w(tag ?: DEFAULT_TAG, message)
                3 -> Log.i(tag ?: DEFAULT_TAG, message)
                else -> Log.d(tag ?: DEFAULT_TAG, message)
            }
        }
    }
}
