/*
 * Builds a multi-line text snapshot for diagnosing tunnel drops. It covers device power and
 * standby state, this process's kill priority and memory, and frpc run state. When a mapping
 * record is given, it adds kernel TCP table data and live TCP probes. collect is the only entry
 * point: it calls the private helpers in a fixed order and appends each result as a labeled line,
 * so the text moves from generic device signals to record-specific network checks. Nothing is
 * cached between calls, and each helper turns its own failure into "err" or "FAIL" text. One
 * failing signal therefore does not lose the rest of the snapshot.
 */
package com.prisafen.frpc

import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import com.prisafen.frpc.model.PortMappingRecord
import java.io.File

/**
 * 穿透断开诊断采集器。
 *
 * 汇总设备省电/待机状态、进程健康（oom_score_adj、importance、内存）、frpc 运行状态、
 * /proc/net/tcp 连接信息以及 TCP 探测结果，输出为多行文本快照。
 */
object TunnelDiagnostics {

    private const val TAG = "TunnelDiag"
    /**
     * Fixed frps control port, used for both the ESTABLISHED count and the handshake probe; the
     * record's ports are never used for it.
     */
    const val FRPS_SERVER_PORT = 7000

    /**
     * 生成诊断快照。record 为 null 时只输出通用信号，并以 "record=null" 结尾。
     */
    fun collect(context: Context, record: PortMappingRecord?): String {
        val sb = StringBuilder()
        sb.append("device=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
            .append(", android=").append(Build.VERSION.RELEASE)
            .append('(').append(Build.VERSION.SDK_INT).append(")")
        sb.append('\n')

        // ---- 设备省电 / 待机 ----
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // A null PowerManager prints the literal "null" rather than skipping the field.
        sb.append("interactive=").append(pm?.isInteractive)
        // The doze and powerSave fields are only read from API 23 up, so older devices omit them
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sb.append(", doze=").append(pm?.isDeviceIdleMode)
                .append(", powerSave=").append(pm?.isPowerSaveMode)
        }
        sb.append(", standbyBucket=").append(standbyBucket(context))
        sb.append('\n')

        // ---- 进程健康 ----
        val oomAdj = readOomScoreAdj()
        sb.append("oomScoreAdj=").append(oomAdj)
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        if (am != null) {
            val procInfo = ActivityManager.RunningAppProcessInfo()
            // Fills procInfo in place with the calling process's own importance, LRU position and
            // last trim level.
            ActivityManager.getMyMemoryState(procInfo)
            sb.append(", importance=").append(procInfo.importance)
                .append('(').append(importanceName(procInfo.importance)).append(')')
                .append(", lru=").append(procInfo.lru)
                .append(", lastTrim=").append(procInfo.lastTrimLevel)
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            // Integer division truncates to whole megabytes, e.g. 1,610,612,735 bytes becomes
            // 1535MB.
            sb.append('\n').append("mem avail=").append(mi.availMem / (1024 * 1024)).append("MB")
                .append(", total=").append(mi.totalMem / (1024 * 1024)).append("MB")
                .append(", lowMemory=").append(mi.lowMemory)
                .append(", threshold=").append(mi.threshold / (1024 * 1024)).append("MB")
        }
        sb.append('\n')

        // ---- frpc 运行状态 ----
        val runningUids = try {
            // Any exception is wrapped as a one-element list, so the frpc line still prints.
            FrpcManager.getRunningUids()
        } catch (e: Exception) {
            listOf("err:${e.message}")
        }
        sb.append("frpc.isRunning=").append(FrpcManager.isRunning())
            .append(", uids=").append(runningUids)
            .append('\n')

        // Without a record, the snapshot ends after the generic lines, with "record=null" as its
        // final line.
        if (record == null) {
            sb.append("record=null")
            // trimEnd drops the trailing newline left by the previous append.
            return sb.toString().trimEnd()
        }

        val serverIp = record.serverIp
        sb.append("server=").append(serverIp).append(':').append(FRPS_SERVER_PORT)
        sb.append(", localPort=").append(record.localPort)
            .append(", remotePort=").append(record.serverPort)
        sb.append('\n')

        // ---- 到 frps 端口的 ESTABLISHED 连接数 ----
        sb.append("tcpEstToFrps=").append(countEstablished(FRPS_SERVER_PORT))
        sb.append('\n')

        // ---- /proc/net/tcp ：行数 + 样本行 ----
        val rawTcp = procNetTcpDiag()
        sb.append("procNetTcp: ").append(rawTcp)
        sb.append('\n')

        // ---- 本机健康基线 ----
        val local = record.localPort
        // Loopback baseline: shows whether the local service itself accepts connections, with a
        // 1000 ms connect timeout. Null or non-positive ports skip it.
        if (local != null && local > 0) {
            sb.append("probe 127.0.0.1:").append(local)
                .append(" -> ").append(probeTcp("127.0.0.1", local, 1000))
                .append('\n')
        }

        // ---- frps TCP 握手（无应用数据交换）----
        if (!serverIp.isNullOrBlank()) {
            sb.append("probe ").append(serverIp).append(":").append(FRPS_SERVER_PORT)
                .append(" -> ").append(probeTcp(serverIp, FRPS_SERVER_PORT, 2000))
                .append('\n')
        }

        // ---- 穿透端到端可达（read 超时视为后端可达）----
        val remote = record.serverPort
        // End-to-end probing needs both a positive remote port and a non-blank server IP.
        if (remote != null && remote > 0 && serverIp != null && serverIp.isNotBlank()) {
            sb.append("probeE2E ").append(serverIp).append(':').append(remote)
                .append(" -> ").append(probeE2E(serverIp, remote))
                .append('\n')
        }

        return sb.toString().trimEnd()
    }

    // ================= 辅助方法 =================

    private fun standbyBucket(context: Context): String {
        // Standby buckets only exist from Android P, so older devices report "n/a".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return "n/a"
        return try {
            val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
            // A null UsageStatsManager makes the subject null, which falls through to "unknown".
            when (usm?.appStandbyBucket) {
                UsageStatsManager.STANDBY_BUCKET_ACTIVE -> "active"
                UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> "working_set"
                UsageStatsManager.STANDBY_BUCKET_FREQUENT -> "frequent"
                UsageStatsManager.STANDBY_BUCKET_RARE -> "rare"
                UsageStatsManager.STANDBY_BUCKET_RESTRICTED -> "restricted"
                else -> "unknown"
            }
        } catch (e: Exception) {
            "err:${e.message}"
        }
    }

    private fun readOomScoreAdj(): String {
        return try {
            // trim removes the trailing newline of the proc file; any read failure yields "err".
            File("/proc/self/oom_score_adj").readText().trim()
        } catch (_: Exception) {
            "err"
        }
    }

    /** 统计 /proc/net/tcp 与 tcp6 中处于 ESTABLISHED(01) 且 rem-port 为 port 的连接数。 */
    private fun countEstablished(port: Int): Int {
        // The kernel tables print ports as four uppercase hex digits, e.g. 7000 becomes "1B58".
        val portHex = String.format("%04X", port)
        var count = 0
        for (tcp in arrayOf("/proc/net/tcp", "/proc/net/tcp6")) {
            // An unreadable table silently contributes 0, so a result of 0 can also mean the table
            // could not be read.
            try {
                File(tcp).forEachLine { line ->
                    val parts = line.trim().split(Regex("\\s+"))
                    // Skips the "sl" header row and short lines; parts[2] is rem_address in
                    // "HEXIP:HEXPORT" form.
                    if (parts.size > 4 && parts[0] != "sl") {
                        val remote = parts[2]
                        val state = parts[3]
                        // Only the port suffix is matched, so ESTABLISHED connections to any host
                        // on that port are counted, not just serverIp.
                        if (state == "01" && remote.endsWith(":$portHex", ignoreCase = true)) {
                            count++
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
        return count
    }

    /** TCP connect 握手 -> "OK 45ms" 或 "FAIL 2005ms <class>: <msg>"。无应用数据交换。 */
    private fun probeTcp(host: String, port: Int, timeoutMs: Int): String {
        // Elapsed time also covers failures, so a connect timeout reports roughly the timeout
        // value, e.g. about 2000ms.
        val t0 = System.currentTimeMillis()
        return try {
            // use closes the socket straight after the handshake, so no bytes are sent or read.
            java.net.Socket().use { it.connect(java.net.InetSocketAddress(host, port), timeoutMs) }
            "OK ${System.currentTimeMillis() - t0}ms"
        } catch (e: Exception) {
            "FAIL ${System.currentTimeMillis() - t0}ms ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    /**
     * 穿透端到端可达探测。连接远端端口后尝试读一个字节：
     * 读超时视为后端可达；读到 EOF 视为"连接被服务端关闭(后端不可达)"。
     */
    private fun probeE2E(host: String, remotePort: Int): String {
        val t0 = System.currentTimeMillis()
        return try {
            java.net.Socket().use { s ->
                s.connect(java.net.InetSocketAddress(host, remotePort), 2500)
                // Set after connect, so it bounds only the read; the connect has its own 2500 ms
                // limit.
                s.soTimeout = 1500
                try {
                    // Blocks for up to 1500 ms; a read error other than a timeout escapes to the
                    // outer catch and reports FAIL.
                    val b = s.getInputStream().read()
                    if (b == -1) {
                        "FAIL ${System.currentTimeMillis() - t0}ms 连接被服务端关闭(后端不可达)"
                    } else {
                        "OK ${System.currentTimeMillis() - t0}ms 已连接并收到数据"
                    }
                } catch (_: java.net.SocketTimeoutException) {
                    "OK ${System.currentTimeMillis() - t0}ms 已连接(无数据, 后端可达)"
                }
            }
        } catch (e: Exception) {
            "FAIL ${System.currentTimeMillis() - t0}ms ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    /**
     * /proc/net/tcp + tcp6 行诊断：每侧行数 + 首个样本行（截断）。
     */
    private fun procNetTcpDiag(): String {
        val sb = StringBuilder()
        for (tcp in arrayOf("/proc/net/tcp", "/proc/net/tcp6")) {
            val label = tcp.substringAfterLast('/')
            try {
                // drop(1) removes the column header, and blank lines are not counted.
                val lines = File(tcp).readLines()
                    .drop(1)                       // header
                    .filter { it.isNotBlank() }
                sb.append(label).append(" lines=").append(lines.size)
                if (lines.isNotEmpty()) {
                    // Only the first data row is shown, cut to 110 characters to keep the snapshot
                    // short.
                    sb.append(" sample=[").append(lines.first().trim().take(110)).append(']')
                }
            } catch (e: Exception) {
                sb.append(label).append(" err=").append(e.javaClass.simpleName)
            }
            sb.append("; ")
        }
        // Each section ends with "; ", and trimEnd strips only the final space, e.g. "tcp lines=12
        // sample=[...]; tcp6 lines=3 sample=[...];".
        return sb.toString().trimEnd()
    }

    /**
     * Importance values without a matching constant are shown as "?".
     */
    private fun importanceName(importance: Int): String = when (importance) {
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "FOREGROUND"
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE -> "FOREGROUND_SERVICE"
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE -> "VISIBLE"
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE -> "PERCEPTIBLE"
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE -> "SERVICE"
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING -> "TOP_SLEEPING"
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_CANT_SAVE_STATE -> "CANT_SAVE_STATE"
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED -> "CACHED"
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE -> "GONE"
        else -> "?"
    }
}
