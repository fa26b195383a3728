/*
 * Parses VAST XML on a background coroutine and reports exactly one result per handled outcome to
 * a VastCallback on the main thread. VastResolver builds the response and a media file is
 * selected. The response is then checked for a resolver error code, then for a missing media file
 * list, then for an empty media URL, in that order. cancel stops the shared scope.
 */
package ai.bellalin.rendering

import ai.bellalin.common.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException

internal class VastProcessor {
    /**
     * Default keeps parsing off the main thread, and the single Job lets cancel() stop every
     * pending parse at once.
     */
    private val scope = CoroutineScope(Dispatchers.Default + Job())
    companion object {
        private val TAG = VastProcessor::class.java.simpleName
    }
    fun parseVast(vastxml: String, vastProcessorListener: VastCallback) {
        scope.launch {
            try {

                val response = VastResolver().parseVast(vastxml)
                // Runs before any error check, so it is called even on a response that later
                // fails.
                response.selectOptimalMediaFile()

                // Any resolver error other than NO_ERROR ends the parse and passes that code to
                // the listener.
                if (response.errorCode != VastError.NO_ERROR) {
                    Logger.iLog(TAG,"Processing VAST XML to build a video descriptor failed")
                    notifyListener(false, null, response.errorCode, vastProcessorListener)
                    return@launch
                }

                // A null or empty media file list is reported as LINEAR_MEDIA_FILE_NOT_FOUND.
                if (response.mediaFiles.isNullOrEmpty()) {
                    Logger.iLog(TAG,"File not found. Unable to find Linear/MediaFile from URI")
                    notifyListener(
                        false,
                        null,
                        VastError.LINEAR_MEDIA_FILE_NOT_FOUND,
                        vastProcessorListener
                    )
                    return@launch
                }

                // Success needs a non-empty mediaUrl. Only then is the response passed on, with a
                // null error.
                if (!response.mediaUrl.isNullOrEmpty()){
                    notifyListener(
                        true,
                        response,
                        null,
                        vastProcessorListener
                    )
                } else {
                    Logger.iLog(TAG,"No Media URL to download.Returning..")
                    notifyListener(
                        false,
                        null,
                        VastError.LINEAR_MEDIA_FILE_NOT_FOUND,
                        vastProcessorListener
                    )
                    return@launch
                }


            } catch (e: JSONException) {
                // JSON failures are reported as SCHEMA_VALIDATION_ERROR, not as the exception's
                // own text.
                Logger.iLog(TAG, "Error while vast parsing ${e.message}")
                notifyListener(false, null, VastError.SCHEMA_VALIDATION_ERROR, vastProcessorListener)
            } catch (e: VastException) {
                Logger.iLog(TAG, "Error while vast parsing ${e.message}")
                // VastException carries its own error code, which is forwarded unchanged.
                notifyListener(false, null, e.vastErrorCode, vastProcessorListener)
            }
        }
    }


    fun cancel() {
        // Cancels the scope itself rather than only the running jobs, so parseVast calls made
        // afterwards never run their body.
        scope.cancel()
    }

    // Delivers the result on the main thread; the error is passed as "<code>-<message>".
    private suspend fun notifyListener(
        isSuccess: Boolean,
        vastResponse: VastResponse?,
        vastErrorCode: VastError?,
        vastProcessorListener: VastCallback
    ) {
        // With Main.immediate, the callback runs at once when already on the main thread instead
        // of being posted. A null error code yields a null error string.
        withContext(Dispatchers.Main.immediate) {
            vastProcessorListener.onVastResult(isSuccess, vastResponse,
                if (vastErrorCode == null) null else "${vastErrorCode.code}-${vastErrorCode.message}")
        }
    }

}
