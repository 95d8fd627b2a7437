/*
 * Sends one JSON request to the routing service through OkHttp and suspends the caller until a
 * parsed JSON reply or an error comes back. The enqueue callback is bridged to a cancellable
 * coroutine, so cancelling the coroutine also cancels the HTTP call. A status that is not
 * successful becomes AccountProblem, carrying the server's error message or a fallback text.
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

class RoutingApi
{
    // Redirects and connection retries are turned off. The 28 s call timeout bounds the whole
    // exchange, including reading the body.
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(26, TimeUnit.SECONDS)
        .callTimeout(28, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()

    // The path is appended to the fixed base URL. The payload is always sent as the body. A bearer
    // header is added only when a token is given.
    suspend fun calculate(payload: JSONObject, token: String?, path: String = "routing/route", method: String = "POST"): JSONObject
    {
        return suspendCancellableCoroutine { continuation ->
            val request = Request.Builder()
                .url("https://map.example/api/pilot/v1/$path")
                .header("Cache-Control", "no-store")
                .header("Accept", "application/json")
                .method(method, payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .build()
            val call = client.newCall(request)
            // Without this hook, a cancelled coroutine would leave the request running.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException)
                {
                    // The isActive check stops a late callback from resuming a continuation that
                    // cancellation has already finished.
                    if (continuation.isActive) continuation.resumeWithException(error)
                }

                override fun onResponse(call: Call, response: Response)
                {
                    val result = runCatching {
                        response.use { completed ->
                            val body = completed.body?.byteStream() ?: throw IOException()
                            // Тело читается не больше MAX_BODY_BYTES, иначе ответ отклоняется
                            val output = ByteArrayOutputStream()
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            // Because the check runs before each read, the total can pass
                            // MAX_BODY_BYTES by at most one buffer before the loop stops. The
                            // check below then rejects such a body.
                            while (output.size() <= MAX_BODY_BYTES) {
                                val length = body.read(buffer)
                                if (length < 0) break
                                output.write(buffer, 0, length)
                            }
                            if (output.size() > MAX_BODY_BYTES) throw IOException()
                            // A body that does not parse becomes an empty object. Error replies
                            // then fall back to the default message, and a successful reply
                            // returns an empty object.
                            val json = try {
                                JSONObject(String(output.toByteArray(), Charsets.UTF_8))
                            } catch (error: Exception) {
                                JSONObject()
                            }
                            if (!completed.isSuccessful) {
                                // The message is read from error.message. A missing or blank
                                // message uses the fallback, and a long one is cut to 500
                                // characters.
                                throw AccountProblem(completed.code, json.optJSONObject("error")?.optString("message")
                                    ?.takeIf { it.isNotBlank() }
                                    ?.take(500)
                                    ?: "Расчёт маршрута временно недоступен.")
                            }
                            json
                        }
                    }
                    // The result holds either the JSON or whatever was thrown inside the block,
                    // including AccountProblem.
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
