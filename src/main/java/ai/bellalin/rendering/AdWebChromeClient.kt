/*
 * Logs each console message from the ad page as level, text, source and line, such as "LOG: hi
 * (page.js:12)".
 */
package ai.bellalin.rendering

import ai.bellalin.common.utils.Logger
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/**
 * Writes the ad page's console messages to the SDK log.
 */
class AdWebChromeClient : WebChromeClient() {

    companion object {
        val TAG: String = AdWebChromeClient::class.java.simpleName
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        // A null message is left to WebChromeClient's default handling.
        consoleMessage ?: return super.onConsoleMessage(consoleMessage)
        Logger.iLog(
            TAG,
            "${consoleMessage.messageLevel()}: ${consoleMessage.message()} " +
                "(${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})"
        )
        // Returning true marks the message as handled.
        return true
    }
}
