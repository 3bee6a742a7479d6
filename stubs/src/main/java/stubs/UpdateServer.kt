// Stand-in for the update server, which can't be had here. It serves the files of a packages folder
// over HTTP on 127.0.0.1, honouring "Range: bytes=N-" with 206, and answers
// POST /mono-biz-app/update/getVersion with the newest package of the request's productModel that is
// newer than its versionName. A package is named MODEL_VERSION.EXT, e.g. FIA43_6.1.apk.
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

class UpdateServer(private val packages: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { serveFile(it) } }
        server.createContext("/mono-biz-app/update/getVersion") { exchange -> exchange.use { getVersion(it) } }
        server.start()
    }

    fun stop() {
        server.stop(0)
    }

    private fun serveFile(exchange: HttpExchange) {
        val file = File(packages, exchange.requestURI.path.removePrefix("/"))
        if (!file.isFile) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val range = Regex("bytes=(\\d+)-").matchEntire(exchange.requestHeaders.getFirst("Range") ?: "")
        val from = range?.groupValues?.get(1)?.toLong() ?: 0L
        if (range != null) {
            exchange.responseHeaders.add("Content-Range", "bytes $from-${file.length() - 1}/${file.length()}")
        }
        exchange.sendResponseHeaders(if (range != null) 206 else 200, file.length() - from)
        file.inputStream().use { input ->
            input.skip(from)
            input.copyTo(exchange.responseBody)
        }
    }

    private fun getVersion(exchange: HttpExchange) {
        val req = JsonParser().parse(exchange.requestBody.reader()).asJsonObject.getAsJsonObject("body")
        val prefix = req.get("productModel").asString + "_"
        val current = req.get("versionName")?.asString ?: ""
        val newest = packages.listFiles().orEmpty()
                .filter { it.name.startsWith(prefix) }
                .map { it to it.name.removePrefix(prefix).substringBeforeLast('.') }
                .filter { compareVersions(it.second, current) > 0 }
                .maxWithOrNull { a, b -> compareVersions(a.second, b.second) }
        val data = newest?.let { (file, version) ->
            JsonObject().apply {
                addProperty("versionName", version)
                addProperty("versionCode", version)
                addProperty("packageSize", file.length())
                addProperty("md5", MessageDigest.getInstance("MD5").digest(file.readBytes())
                        .joinToString("") { "%02x".format(it) })
                addProperty("url", url + file.name)
            }
        }
        val reply = JsonObject().apply {
            addProperty("code", 0)
            addProperty("message", "success")
            add("data", data)
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    // Compares dotted versions part by part as numbers
    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.')
        val y = b.split('.')
        for (i in 0 until maxOf(x.size, y.size)) {
            val diff = (x.getOrNull(i)?.toIntOrNull() ?: 0) - (y.getOrNull(i)?.toIntOrNull() ?: 0)
            if (diff != 0) {
                return diff
            }
        }
        return 0
    }
}
