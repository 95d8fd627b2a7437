/*
 * Sends one JSON request to the pilot API and suspends until the reply is read. request builds the
 * URL, headers and body, enqueues the call on the shared client, and resumes with the parsed
 * object on a 2xx reply, with AccountProblem on any other status, or with an IOException on
 * network failure, a missing body or an oversized body.
 */
package online.elvotro.mapka.preview

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/** A non-2xx reply of the pilot API: the HTTP status and the server's message. */
class AccountProblem(val status: Int, override val message: String) : Exception(message)

/** Client of the pilot API for everything but routing, with the same settings as RoutingApi. */
class AccountApi
{
    // Redirects are not followed, so a 3xx reply reaches onResponse, fails isSuccessful and
    // becomes AccountProblem. With retries off, the client does not re-send a failed request. The
    // 28-second call timeout bounds the whole call, body reading included.
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(26, TimeUnit.SECONDS)
        .callTimeout(28, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * GET sends no body; other methods send data, or {} when there is none. The token goes out as a
     * Bearer header only when given.
     */
    suspend fun request(path: String, method: String = "GET", data: JSONObject? = null, token: String? = null): JSONObject
    {
        return suspendCancellableCoroutine { continuation ->
            val body = if (method == "GET") null else (data ?: JSONObject()).toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url("https://map.example/api/pilot/v1/$path")
                .header("Cache-Control", "no-store")
                .header("Accept", "application/json")
                .method(method, body)
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .build()
            val call = client.newCall(request)
            // Registered before enqueue, so cancelling the coroutine at any point also cancels the
            // HTTP call. OkHttp then reports onFailure, which the isActive check ignores.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException)
                {
                    if (continuation.isActive) continuation.resumeWithException(error)
                }

                override fun onResponse(call: Call, response: Response)
                {
                    // runCatching turns AccountProblem and read errors alike into a failure
                    // result, so the single resumeWith below delivers either outcome.
                    val result = runCatching {
                        response.use { completed ->
                            val input = completed.body?.byteStream() ?: throw IOException()
                            val output = ByteArrayOutputStream()
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            // Reads until end of stream or until more than MAX_BODY_BYTES are
                            // held. A body of exactly 8,388,608 bytes passes, while one more byte
                            // fails below, and at most one extra buffer is read past the limit.
                            while (output.size() <= MAX_BODY_BYTES) {
                                val length = input.read(buffer)
                                if (length < 0) break
                                output.write(buffer, 0, length)
                            }
                            if (output.size() > MAX_BODY_BYTES) throw IOException()
                            // An unparseable body, or a top-level array, becomes an empty object.
                            // A 2xx reply with such a body then returns {}, and an error reply
                            // falls back to the default message.
                            val json = try {
                                JSONObject(String(output.toByteArray(), Charsets.UTF_8))
                            } catch (error: Exception) {
                                JSONObject()
                            }
                            if (!completed.isSuccessful) {
                                // The server message is used only when error.message is a
                                // non-blank string, and it is cut to 500 characters.
                                throw AccountProblem(completed.code, json.optJSONObject("error")?.optString("message")
                                    ?.takeIf { it.isNotBlank() }
                                    ?.take(500)
                                    ?: "Сервис временно недоступен.")
                            }
                            json
                        }
                    }
                    if (continuation.isActive) continuation.resumeWith(result)
                }
            })
        }
    }

    private companion object
    {
        const val MAX_BODY_BYTES = 8 * 1024 * 1024
    }
}
