package ai.bellalin.rendering

/**
 * Thrown when a Custom Tab cannot be launched, so the caller can open the URL another way.
 */
internal class CustomTabsLaunchException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
