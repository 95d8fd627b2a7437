/*
 * Sends a map point to a reverse-geocoding endpoint and returns the reply as an address draft
 * built by parseAddressSuggestion. The suspending reverse call bridges OkHttp's callback API into
 * a coroutine. Cancelling the coroutine cancels the HTTP call. Any failure reaches the caller as
 * the same generic IOException.
 */
package online.elvotro.mapka.preview

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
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

class AddressApi(private val origin: String = "https://map.example") {
    /**
     * Redirects are refused, and callTimeout caps the whole exchange at 10 seconds, whatever the
     * connect and read limits allow.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Reads latitude and longitude with getDouble, so a point without them throws before any
     * request is made. The result is null when the server reports no usable suggestion.
     */
    suspend fun reverse(point: JSONObject): JSONObject? = suspendCancellableCoroutine { continuation ->
        val body = JSONObject()
            .put("lat", point.getDouble("latitude"))
            .put("lon", point.getDouble("longitude"))
        val request = Request.Builder()
            .url("$origin/api/pilot/v1/geocoding/reverse")
            .header("Cache-Control", "no-store")
            .header("Accept", "application/json")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        val call = client.newCall(request)
        // The isCancelled checks in both callbacks keep a cancelled call from resuming the
        // continuation a second time.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, exception: IOException) {
                if (!continuation.isCancelled) {
                    continuation.resumeWithException(IOException("Address lookup unavailable"))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val result = response.use {
                        if (!it.isSuccessful) throw IOException("Address lookup unavailable")
                        val source = it.body?.source() ?: throw IOException("Empty address response")
                        // Buffer one byte past the limit so oversized responses can be detected.
                        source.request(65537)
                        // For example, a 70,000-byte body buffers 65,537 bytes and is rejected,
                        // while a body of exactly 65,536 bytes passes.
                        if (source.buffer.size > 65536) throw IOException("Address response too large")
                        parseAddressSuggestion(JSONObject(source.readUtf8()), point)
                    }
                    continuation.resume(result)
                } catch (_: Exception) {
                    if (!continuation.isCancelled) {
                        continuation.resumeWithException(IOException("Address lookup unavailable"))
                    }
                }
            }
        })
    }
}
