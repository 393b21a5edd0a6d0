/*
 * Stand-in for the app's cloud API and for frps, which can't be reached here. One program serves
 * on 127.0.0.1: the HTTP API that CloudApiService, UpdateChecker and AgreementManager call,
 * answering from a JSON data file that it reads again on every request, and an frps port (7000)
 * that accepts tunnel connections and holds them until the client closes them or the stub stops.
 * Run: see README ("Stand-ins").
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class CloudStub(private val dataFile: File, httpPort: Int, frpsPort: Int = 7000) {

    private val gson = Gson()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", httpPort), 0)
    private val frps = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress("127.0.0.1", frpsPort))
    }
    private val tunnels = CopyOnWriteArrayList<Socket>()

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/api/app/port-mapping/load-by-tokens") { ex -> ex.reply(loadByTokens(ex)) }
        http.createContext("/api/app/version/check") { ex -> ex.reply(versionCheck(ex)) }
        http.createContext("/api/app/agreements") { ex ->
            ex.reply(JsonObject().apply { addProperty("success", true); add("data", data()["agreements"]) })
        }
        http.start()
        Thread({ acceptTunnels() }, "frps-stub").start()
    }

    private fun data(): JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject

    private fun loadByTokens(ex: HttpExchange): JsonObject {
        val body = runCatching { JsonParser.parseString(ex.requestBody.reader().readText()).asJsonObject }.getOrNull()
        val tokens = body?.get("tokens")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }
        if (ex.requestMethod != "POST" || tokens.isNullOrEmpty()) {
            return JsonObject().apply { addProperty("success", false); addProperty("message", "tokens 不能为空") }
        }
        val records = data()["records"].asJsonArray.filter { it.asJsonObject["token"].asString in tokens }
        return JsonObject().apply { addProperty("success", true); add("data", gson.toJsonTree(records)) }
    }

    private fun versionCheck(ex: HttpExchange): JsonObject {
        val query = (ex.requestURI.rawQuery ?: "").split('&').associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val latest = data()["version"].asJsonObject
        val latestVersion = latest["latestVersion"].asString
        return JsonObject().apply {
            addProperty("success", true)
            addProperty("upgradeAvailable", isNewer(latestVersion, query["clientVersion"] ?: ""))
            addProperty("latestVersion", latestVersion)
            addProperty("releaseNotes", latest["releaseNotes"]?.asString ?: "")
        }
    }

    /** Compares dotted versions number by number. */
    private fun isNewer(a: String, b: String): Boolean {
        val pa = a.split('.').map { it.toIntOrNull() ?: 0 }
        val pb = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val diff = pa.getOrElse(i) { 0 } - pb.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }

    private fun HttpExchange.reply(json: JsonObject) {
        val bytes = gson.toJson(json).toByteArray()
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(200, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    /** frps: holds each tunnel connection until the client closes it. */
    private fun acceptTunnels() {
        while (!frps.isClosed) {
            val socket = try { frps.accept() } catch (_: Exception) { return }
            tunnels += socket
            Thread {
                try { while (socket.getInputStream().read() != -1) Unit } catch (_: Exception) {}
                tunnels -= socket
                socket.close()
            }.start()
        }
    }

    /** Drops every tunnel connection, as a restarted frps would. */
    fun dropTunnels() {
        tunnels.forEach { it.close() }
    }

    fun tunnelCount(): Int = tunnels.size

    fun stop() {
        http.stop(0)
        frps.close()
        dropTunnels()
    }

    companion object {
        /** Arguments: HTTP port [data file, default stubs/cloud-data.json]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = CloudStub(File(args.getOrElse(1) { "stubs/cloud-data.json" }), args.firstOrNull()?.toInt() ?: 8080)
            println("cloud API stand-in: ${stub.url}, frps stand-in: 127.0.0.1:7000")
        }
    }
}
