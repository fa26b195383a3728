// Stand-in for the host ad SDK's preferences store: typed values in a named SharedPreferences file.
package ai.bellalin.core

import android.content.Context
import android.content.SharedPreferences

class PrefsStore private constructor(private val appContext: Context, private val prefs: SharedPreferences) {

    /**
     * The stored value of default's type (String, Long, Int, Boolean or Float), else default.
     */
    fun get(key: String, default: Any): Any {
        return when (default) {
            is String -> prefs.getString(key, default) ?: default
            is Long -> prefs.getLong(key, default)
            is Int -> prefs.getInt(key, default)
            is Boolean -> prefs.getBoolean(key, default)
            is Float -> prefs.getFloat(key, default)
            else -> throw IllegalArgumentException("Unsupported type ${default.javaClass.name}")
        }
    }

    fun put(key: String, value: Any) {
        val editor = prefs.edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Long -> editor.putLong(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            else -> throw IllegalArgumentException("Unsupported type ${value.javaClass.name}")
        }
        editor.apply()
    }

    companion object {
        private val instances = HashMap<String, PrefsStore>()

        /**
         * One store per file name (made again when the application changes).
         */
        fun getInstance(context: Context, name: String): PrefsStore {
            val appContext = context.applicationContext ?: context
            synchronized(instances) {
                instances[name]?.takeIf { it.appContext === appContext }?.let { return it }
                return PrefsStore(appContext, appContext.getSharedPreferences(name, Context.MODE_PRIVATE))
                    .also { instances[name] = it }
            }
        }
    }
}
