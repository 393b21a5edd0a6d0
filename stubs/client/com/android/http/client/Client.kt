/*
 * Stand-in for the native frpc library (com.android.http.client.Client) that FrpcManager calls;
 * the real library can't be had here. runContent reads the INI config that FrpcManager writes,
 * connects to frps at server_addr:server_port and keeps the uid registered as running until
 * close(uid) (a normal exit: empty result) or until the connection is refused or dropped (that
 * error's text: an abnormal exit). It forwards no traffic.
 */
package com.android.http.client

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

object Client {

    private val running = ConcurrentHashMap<String, Socket>()
    private val closedEarly = ConcurrentHashMap.newKeySet<String>()

    /** Blocks until the instance ends; returns null or "" for a normal exit, else the error text. */
    fun runContent(uid: String, configContent: String): String? {
        val sections = parseIni(configContent)
        val common = sections["common"] ?: return "config error: no [common] section"
        val addr = common["server_addr"]?.takeIf { it.isNotBlank() } ?: return "config error: no server_addr"
        val port = common["server_port"]?.toIntOrNull() ?: return "config error: bad server_port"
        val proxies = sections - "common"
        if (proxies.isEmpty()) return "config error: no proxy section"
        for ((name, proxy) in proxies) {
            if (proxy["type"].isNullOrBlank()) return "config error: proxy [$name] has no type"
            if (proxy["local_port"]?.toIntOrNull() == null) return "config error: proxy [$name] has no valid local_port"
        }

        val socket = Socket()
        running[uid] = socket
        if (closedEarly.remove(uid)) close(uid)
        return try {
            socket.connect(InetSocketAddress(addr, port), 10_000)
            // frps never sends anything here: read returns only when it drops the connection.
            socket.getInputStream().read()
            if (running.containsKey(uid)) "connection to $addr:$port closed by server" else ""
        } catch (e: Exception) {
            if (running.containsKey(uid)) "connect to $addr:$port failed: ${e.message}" else ""
        } finally {
            running.remove(uid)
            socket.close()
        }
    }

    fun isRunning(uid: String): Boolean = running.containsKey(uid)

    /** Running uids, comma-separated. */
    fun getUids(): String = running.keys.joinToString(",")

    fun close(uid: String) {
        val socket = running.remove(uid)
        if (socket == null) closedEarly.add(uid) else socket.close()
    }

    private fun parseIni(content: String): Map<String, Map<String, String>> {
        val sections = LinkedHashMap<String, MutableMap<String, String>>()
        var current: MutableMap<String, String>? = null
        for (raw in content.lines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue
            if (line.startsWith("[") && line.endsWith("]")) {
                current = sections.getOrPut(line.substring(1, line.length - 1).trim()) { LinkedHashMap() }
            } else if ('=' in line) {
                current?.put(line.substringBefore('=').trim(), line.substringAfter('=').trim())
            }
        }
        return sections
    }
}
