/*
 * Sends a HEAD request for a VAST media file's URL and, on success, writes the reported content
 * length into the file's sizeInMiB. Error responses and thrown exceptions both end in
 * onHeaderFailure, which only logs, so fetchHeader never throws an Exception. The media file is
 * held weakly, so if it is collected before the response arrives the result is dropped.
 */
package ai.bellalin.rendering

import ai.bellalin.common.utils.Logger
import ai.bellalin.core.HttpClient
import ai.bellalin.core.HttpError
import ai.bellalin.core.HttpMethod
import ai.bellalin.core.HttpRequest
import ai.bellalin.core.HttpResponse
import android.os.SystemClock
import java.lang.ref.WeakReference

internal class VastMediaHeaderFetcher(vastMediaFile: MediaFile, headerTimeout: Int) {
    private val mediaFileRef: WeakReference<MediaFile> = WeakReference(vastMediaFile)

    /**
     * Built once at construction and reused by every fetchHeader call. A null media URL becomes an
     * empty string.
     */
    private val request = HttpRequest(
        HttpMethod.HEAD,
        vastMediaFile.url ?: "",
        null,
        null,
        timeout = headerTimeout
    )

    private var requestStartTime: Long = 0

    suspend fun fetchHeader() {
        requestStartTime = SystemClock.elapsedRealtime()

        try {
            val networkResponse = HttpClient(request).run {
                execute()
            }

            if (networkResponse.hasError()) {
                onHeaderFailure(networkResponse)
            } else {
                onHeaderSuccess(networkResponse)
            }
        } catch (e: Exception) {
            Logger.iLog(TAG, "Network request failed with unexpected error: ${e.message}")
            // A thrown exception is turned into a response with an UNKNOWN error, so it takes the
            // same failure path as an error response.
            val fallbackResponse = HttpResponse().apply {
                error = HttpError(HttpError.Type.UNKNOWN, "Network request failed with unknown error")
            }

            onHeaderFailure(fallbackResponse)
        }
    }

    fun onHeaderSuccess(networkResponse: HttpResponse) {
        try {
            val mediaFile = mediaFileRef.get()
            // A length of zero or less means unknown, and sizeInMiB is left as it was. Otherwise
            // it is the size in MiB, e.g. 5,242,880 bytes gives 5.0.
            if (mediaFile != null && networkResponse.contentLength > 0) {
                mediaFile.sizeInMiB =
                    networkResponse.contentLength.toDouble() / (1024 * 1024)
            }
        } catch (e: Exception) {
            Logger.iLog(TAG, "Handling Vast Media Header Request success encountered an unexpected error: ${e.message}")
        }
    }

    fun onHeaderFailure(networkResponse: HttpResponse) {
        Logger.iLog(TAG, "Vast Media Header Request fetch failed:${networkResponse.error?.message}")
    }

    companion object {
        private val TAG = VastMediaHeaderFetcher::class.java.simpleName
    }
}
