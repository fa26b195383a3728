// Stand-in for the host ad SDK's HTTP client: runs one request over HttpURLConnection on the IO
// dispatcher and reports every failure in the response instead of throwing.
package ai.bellalin.core

import ai.bellalin.common.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

class HttpClient(private val request: HttpRequest) {

    /**
     * Redirects are followed. A status outside 2xx is an HTTP error; the body is read for 2xx
     * answers to requests other than HEAD.
     */
    suspend fun execute(): HttpResponse = withContext(Dispatchers.IO) {
        val response = HttpResponse()
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(request.url).openConnection() as HttpURLConnection).apply {
                requestMethod = request.method.name
                connectTimeout = request.timeout
                readTimeout = request.timeout
                instanceFollowRedirects = true
                request.headers?.forEach { (name, value) -> setRequestProperty(name, value) }
            }
            request.body?.let { body ->
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            response.statusCode = code
            response.contentLength = connection.contentLengthLong
            if (code in 200..299) {
                if (request.method != HttpMethod.HEAD) {
                    response.bodyText = connection.inputStream.bufferedReader().use { it.readText() }
                }
            } else {
                response.error = HttpError(HttpError.Type.HTTP, "HTTP $code")
            }
        } catch (e: SocketTimeoutException) {
            response.error = HttpError(HttpError.Type.TIMEOUT, e.message)
        } catch (e: IOException) {
            response.error = HttpError(HttpError.Type.NETWORK, e.message)
        } catch (e: Exception) {
            response.error = HttpError(HttpError.Type.UNKNOWN, e.message)
        } finally {
            connection?.disconnect()
        }
        if (response.hasError()) {
            Logger.iLog(TAG, "${request.method} ${request.url} failed: ${response.error?.message}")
        }
        response
    }

    private companion object {
        const val TAG = "HttpClient"
    }
}
