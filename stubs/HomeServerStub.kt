package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the home media server, which is outside code: a small HTTPS server on the JDK's
 * com.sun.net.httpserver with a fresh self-signed certificate for localhost and 127.0.0.1, serving
 * the small audio files of stubs/library as stubs/library/index.json describes them. Tests and the
 * README's start command run it in process on 127.0.0.1 and a free port.
 */
class HomeServerStub(private val library: File = File("stubs/library")) {
    private val index = JSONObject(File(library, "index.json").readText())
    private val tracks = index.getJSONArray("tracks").let { array -> List(array.length()) { array.getJSONObject(it) } }
    private val stations = index.getJSONArray("stations").let { array -> List(array.length()) { array.getJSONObject(it) } }
    private val prepared = ConcurrentHashMap<String, ByteArray>()
    private val transcodeStatus = ConcurrentHashMap<String, JSONObject>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Path and query of every request, in the order they came. */
    val requests = CopyOnWriteArrayList<String>()

    val url: String get() = "https://127.0.0.1:${server.address.port}"

    fun start(): HomeServerStub {
        server.httpsConfigurator = HttpsConfigurator(selfSignedContext())
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        requests.add(exchange.requestURI.toString())
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), StandardCharsets.UTF_8)
        }
        val base = "https://" + exchange.requestHeaders.getFirst("Host")
        val path = query["path"].orEmpty()
        when (exchange.requestURI.path) {
            "/api/library/tracks" -> json(exchange, JSONArray(tracks.map { described(it, base) }))
            "/api/library/search" -> {
                val words = query["q"].orEmpty().lowercase()
                val found = tracks.filter { track -> listOf("title", "artist", "album").any { track.getString(it).lowercase().contains(words) } }
                json(exchange, JSONArray(found.map { described(it, base) }))
            }
            "/api/library/albums" -> json(exchange, JSONArray(tracks.groupBy { it.getString("album") }.map { (title, albumTracks) ->
                JSONObject().put("title", title).put("artist", albumTracks[0].getString("artist")).put("tracks", albumTracks.size)
            }))
            "/api/library/album" ->
                json(exchange, JSONArray(tracks.filter { it.getString("album") == query["title"] }.map { described(it, base) }))
            "/api/library/artwork" -> file(exchange, query["file"].orEmpty())
            "/api/library/android-stream" -> track(path)?.let { file(exchange, it.getString("file")) } ?: missing(exchange, path)
            "/api/library/mobile-prepare" -> prepare(exchange, path)
            "/api/library/mobile-transcode-status" ->
                json(exchange, transcodeStatus[path] ?: status("waiting", 0))
            "/api/library/mobile-cache" -> prepared[path]?.let { send(exchange, 200, "audio/mp4", it) } ?: missing(exchange, path)
            "/api/radio/stations" -> json(exchange, JSONArray(stations.map { station ->
                JSONObject(station.toString()).apply { remove("file") }
                    .put("streamUrl", "$base/api/radio/stream?id=${station.getString("id")}")
            }))
            "/api/radio/stream" ->
                stations.firstOrNull { it.getString("id") == query["id"] }?.let { file(exchange, it.getString("file")) } ?: missing(exchange, query["id"].orEmpty())
            else -> missing(exchange, exchange.requestURI.path)
        }
    }

    /**
     * Makes the MP4 copy of a library file in a few timed steps, so that its progress can be polled.
     * An MP4 source is copied as it is; the stand-in has no encoder for anything else.
     */
    private fun prepare(exchange: HttpExchange, path: String) {
        val track = track(path) ?: return missing(exchange, path)
        if (!track.getString("file").endsWith(".m4a")) {
            transcodeStatus[path] = status("error", 0)
            return send(exchange, 415, "text/plain", "the stand-in has no encoder for $path".toByteArray())
        }
        if (prepared[path] == null) {
            for (percent in 0 until 100 step 25) {
                transcodeStatus[path] = status("running", percent)
                Thread.sleep(150)
            }
            prepared[path] = File(library, track.getString("file")).readBytes()
        }
        transcodeStatus[path] = status("ready", 100)
        json(exchange, JSONObject().put("ok", true).put("path", path))
    }

    private fun status(state: String, percent: Int) =
        JSONObject().put("ok", true).put("state", state).put("percent", percent)

    private fun track(path: String) = tracks.firstOrNull { it.getString("path") == path }

    /** A track as the app reads it: the index's fields, with the artwork as a URL of this server. */
    private fun described(track: JSONObject, base: String) = JSONObject()
        .put("path", track.getString("path"))
        .put("title", track.getString("title"))
        .put("artist", track.getString("artist"))
        .put("album", track.getString("album"))
        .put("genre", track.getString("genre"))
        .put("track_number", track.opt("track_number"))
        .put("artwork", track.optString("artwork").takeIf { it.isNotEmpty() }?.let { "$base/api/library/artwork?file=$it" } ?: "")

    private fun file(exchange: HttpExchange, name: String) {
        val file = File(library, name)
        if (name.isEmpty() || name.contains('/') || !file.isFile) return missing(exchange, name)
        val type = when (file.extension) {
            "mp3" -> "audio/mpeg"
            "m4a" -> "audio/mp4"
            else -> "image/png"
        }
        send(exchange, 200, type, file.readBytes())
    }

    private fun json(exchange: HttpExchange, body: Any) =
        send(exchange, 200, "application/json", body.toString().toByteArray())

    private fun missing(exchange: HttpExchange, what: String) =
        send(exchange, 404, "text/plain", "not found: $what".toByteArray())

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** A new key pair and self-signed certificate for localhost and 127.0.0.1, made by the JDK's keytool. */
    private fun selfSignedContext(): SSLContext {
        val password = "home-server".toCharArray()
        val store = File.createTempFile("home-server", ".p12").apply { delete(); deleteOnExit() }
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "home",
            "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
            "-validity", "30", "-storetype", "PKCS12", "-keystore", store.path, "-storepass", String(password),
        ).redirectErrorStream(true).start()
        val output = keytool.inputStream.bufferedReader().readText()
        check(keytool.waitFor() == 0) { "keytool failed: $output" }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(managers, null, null) }
    }
}
