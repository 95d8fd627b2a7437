// Stand-in for the app's server (https://map.example/api/pilot/v1 and https://catalog.example), written for
// tests and the start: an HTTPS server on 127.0.0.1:443 that keeps everything in memory. The contract is
// ../shared/API.md; the files beside this one hold the endpoints of each part.
package online.elvotro.mapka.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/** A refused request: the status and the user-facing message of the error body. */
class ApiError(val status: Int, message: String) : Exception(message)

fun fail(status: Int, message: String): Nothing = throw ApiError(status, message)

/** One API request: path parameters, query, JSON body and the caller's session (null for a guest). */
class Call(
    val method: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val body: JSONObject,
    val session: Session?,
) {
    val user: User? get() = session?.user
    fun auth(): User = user ?: fail(401, "Войдите в аккаунт.")
    fun param(name: String): String = params.getValue(name)
    fun query(name: String): String? = query[name]
}

private class Route(val method: String, val segments: List<String>, val handler: (Call) -> JSONObject)

object StandInServer {
    private val routes = mutableListOf<Route>()
    private val pages = mutableMapOf<String, (HttpExchange) -> Unit>()
    private var server: HttpsServer? = null

    /** Registers an API endpoint; {name} segments of the pattern become path parameters. */
    fun route(method: String, pattern: String, handler: (Call) -> JSONObject) {
        routes += Route(method, pattern.split("/"), handler)
    }

    /** Registers a plain page outside the API, keyed by host and path. */
    fun page(hostAndPath: String, handler: (HttpExchange) -> Unit) {
        pages[hostAndPath] = handler
    }

    /**
     * Starts the server once per JVM. When the port is taken (a server started by another class loader of
     * the same JVM, or by an earlier run), the running one is used.
     */
    @Synchronized
    fun start() {
        if (server != null) return
        if (routes.isEmpty()) {
            accountRoutes()
            catalogRoutes()
            objectRoutes()
            photoRoutes()
            calendarRoutes()
            groupRoutes()
            collectionRoutes()
            geoRoutes()
            routingRoutes()
            reachableRoutes()
        }
        val dir = File(System.getProperty("standin.dir", "stubs/server"))
        val keys = KeyStore.getInstance("PKCS12").apply { File(dir, "standin.p12").inputStream().use { load(it, PASSWORD) } }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        val tls = SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
        // Robolectric puts Conscrypt first among the providers, and JSSE's handshake tables then fail to set up
        // (it has no binary EC curves): they are set up once here without it.
        val conscrypt = Security.getProviders().indexOfFirst { it.name == "Conscrypt" }
        val provider = if (conscrypt >= 0) Security.getProviders()[conscrypt].also { Security.removeProvider(it.name) } else null
        try { tls.createSSLEngine() } finally { provider?.let { Security.insertProviderAt(it, conscrypt + 1) } }
        // The JDK server closes connections idle for 30 s, or past 200 idle ones, which the app's clients (no
        // retries) may still reuse.
        System.setProperty("sun.net.httpserver.idleInterval", "3600")
        System.setProperty("sun.net.httpserver.maxIdleConnections", "100000")
        val https = try {
            HttpsServer.create(InetSocketAddress(address(), 443), 64)
        } catch (_: BindException) {
            return
        }
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.executor = Executors.newFixedThreadPool(8) { Thread(it, "stand-in server").apply { isDaemon = true } }
        https.createContext("/") { exchange -> exchange.use { handle(it) } }
        https.start()
        server = https
    }

    /** Takes the server off the network, as an outage would, until the next start; the records stay. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The address the hosts file (jdk.net.hosts.file) gives the app's names: 127.0.0.1 unless set otherwise. */
    private fun address(): String = System.getProperty("jdk.net.hosts.file")?.let { File(it) }?.takeIf { it.exists() }
        ?.readLines()?.firstOrNull { it.contains("map.example") }?.trim()?.substringBefore(' ') ?: "127.0.0.1"

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.rawPath
        pages["$host$path"]?.let { return it(exchange) }
        val prefix = "/api/pilot/v1/"
        if (host != "map.example" || !path.startsWith(prefix)) return send(exchange, 404, error("Не найдено."))
        val (status, reply) = try {
            200 to Db.locked { dispatch(exchange, path.removePrefix(prefix)) }
        } catch (e: ApiError) {
            e.status to error(e.message.orEmpty())
        } catch (e: Exception) {
            400 to error("Неверный запрос: ${e.message}")
        }
        send(exchange, status, reply)
    }

    private fun dispatch(exchange: HttpExchange, path: String): JSONObject {
        val method = exchange.requestMethod
        val segments = path.split("/").map { URLDecoder.decode(it, "UTF-8") }
        var known = false
        for (route in routes) {
            if (route.segments.size != segments.size) continue
            val params = mutableMapOf<String, String>()
            val matches = route.segments.indices.all { i ->
                val part = route.segments[i]
                if (part.startsWith("{")) { params[part.trim('{', '}')] = segments[i]; true } else part == segments[i]
            }
            if (!matches) continue
            known = true
            if (route.method != method) continue
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            return route.handler(Call(method, params, query(exchange.requestURI.rawQuery), body, session(exchange)))
        }
        fail(if (known) 405 else 404, "Не найдено.")
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }

    /** An unknown, expired or ended Bearer token is refused on every endpoint. */
    private fun session(exchange: HttpExchange): Session? {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: return null
        val token = header.removePrefix("Bearer ").trim()
        return Db.sessions.values.firstOrNull { it.token == token && it.expires > Db.now() }
            ?: fail(401, "Сеанс завершён. Войдите снова.")
    }

    private fun error(message: String) = JSONObject().put("error", JSONObject().put("message", message))

    fun send(exchange: HttpExchange, status: Int, body: JSONObject) =
        send(exchange, status, body.toString().toByteArray(), "application/json")

    fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private val PASSWORD = "standin".toCharArray()
}

/** One page of [items] after the row whose id is [after] (null: from the start); next is null at the end. */
fun <T> page(items: List<T>, after: String?, size: Int, id: (T) -> String): Pair<List<T>, String?> {
    val start = if (after.isNullOrEmpty()) 0 else items.indexOfFirst { id(it) == after }.takeIf { it >= 0 }?.plus(1)
        ?: fail(400, "Список изменился. Обновите его.")
    val rows = items.drop(start).take(size)
    return rows to if (start + size < items.size) id(rows.last()) else null
}

fun JSONObject.pageOf(key: String, rows: List<JSONObject>, next: String?): JSONObject =
    put(key, org.json.JSONArray(rows)).put("next", next ?: JSONObject.NULL)
