/*
 * Parses a VAST progress offset once, in the constructor, into a type and a threshold, and pings
 * the trimmed URL when fire is called with macros. Percentage offsets are tried before time
 * offsets.
 */
package ai.bellalin.rendering

import android.webkit.URLUtil

/**
 * A VAST progress tracker: its URL and the offset it fires at. The offset is either a percentage
 * ("25%", "12.5%") or a time ("HH:MM:SS" or "HH:MM:SS.mmm"). The threshold that does not apply
 * holds its MIN_VALUE; an offset in neither form leaves both at MIN_VALUE, so it never fires.
 */
class VideoProgressTracker(url: String, offset: String) {
    private val url: String = url.trim()
    val type: ProgressType
    val durationThreshold: Long
    val percentageThreshold: Double

    init {
        val value = offset.trim()
        // "12.5 %" gives 12.5, while "abc%" gives null and falls through to the time pattern.
        val percentage = if (value.endsWith("%")) value.dropLast(1).trim().toDoubleOrNull() else null
        val time = TIME_OFFSET.matchEntire(value)
        if (percentage != null) {
            type = ProgressType.PERCENTAGE
            durationThreshold = Long.MIN_VALUE
            percentageThreshold = percentage
        } else if (time != null) {
            type = ProgressType.DURATION
            val (hours, minutes, seconds, fraction) = time.destructured
            // The fraction is read as milliseconds: ".5" is 500, ".1234" is 123.
            val millis = if (fraction.isEmpty()) 0L else fraction.padEnd(3, '0').take(3).toLong()
            // "00:01:30.5" gives 0 + 60000 + 30000 + 500 = 90500 ms.
            durationThreshold = hours.toLong() * 3_600_000L + minutes.toLong() * 60_000L +
                    seconds.toLong() * 1000L + millis
            // Double.MIN_VALUE is the smallest positive double, not a negative number, unlike
            // Long.MIN_VALUE.
            percentageThreshold = Double.MIN_VALUE
        } else {
            type = ProgressType.DURATION
            durationThreshold = Long.MIN_VALUE
            percentageThreshold = Double.MIN_VALUE
        }
    }

    /**
     * Pings the URL with the macros expanded. An invalid URL is not sent.
     */
    fun fire(macros: Map<String, String>) {
        if (URLUtil.isValidUrl(url)) {
            UrlEventReporter.fireExpandingMacros(url, macros)
        }
    }

    enum class ProgressType {
        PERCENTAGE, DURATION
    }

    companion object {
        /**
         * The whole offset must match; minutes and seconds are not range-checked, so "0:75:00" is
         * 4500000 ms.
         */
        private val TIME_OFFSET = Regex("(\\d+):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d+))?")
    }
}
