/*
 * Tracks one current frpc instance, identified by a random UUID passed to Client. start stops any
 * previous instance and records the new uid and config under the object lock. It then runs
 * Client.runContent on a daemon thread, which blocks until exit, clears the state if it is still
 * current, and reports the exit to listeners. startFromRecord turns a PortMappingRecord into
 * INI-style config text before calling start. stop and isRunning read the uid under the lock and
 * call Client outside it.
 */
package com.prisafen.frpc

import com.android.http.client.Client
import com.prisafen.frpc.model.PortMappingRecord
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 通过 Client 管理 frpc 实例：
 * - runContent(uid, configContent) 阻塞运行，需要在独立线程执行；
 * - stop 中调用 Client.close(uid) 进行关闭。
 */
object FrpcManager {
    private const val TAG = "FrpcManager"

    private var currentUid: String? = null
    private var currentConfigContent: String? = null
    private var currentRecord: PortMappingRecord? = null
    private var runThread: Thread? = null

    fun getCurrentRecord(): PortMappingRecord? = currentRecord

    /**
     * Copy-on-write lets listeners be added or removed while a notification loop iterates.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    interface Listener {
        fun onFrpcStarted(uid: String)
        fun onFrpcExited(uid: String, normal: Boolean, error: String?)
    }

    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    private fun notifyStarted(uid: String) {
        // Each callback has its own try, so one throwing listener does not stop the others.
        listeners.forEach { 
            try { 
                it.onFrpcStarted(uid) 
            } catch (e: Exception) { 
                FileLogger.e(TAG, "", e) 
            } 
        }
    }

    private fun notifyExited(uid: String, normalExit: Boolean, error: String?) {
        listeners.forEach { 
            try { 
                it.onFrpcExited(uid, normalExit, error) 
            } catch (e: Exception) { 
                FileLogger.e(TAG, "", e) 
            } 
        }
    }

    /**
     * 启动一个新的 frpc 实例。
     * 启动前会先停止当前实例。
     */
    fun start(configContent: String) {
        // 先尝试停止上一个
        stop()

        val uid = UUID.randomUUID().toString()
        synchronized(this) {
            currentUid = uid
            currentConfigContent = configContent
        }

        FileLogger.i(TAG, uid)

        // runContent 会阻塞直到实例退出，因此放到独立线程运行
        val t = Thread({
            val errStr = Client.runContent(uid, configContent)
            // A null or empty string counts as a normal exit; any text is a failure and is
            // forwarded as the error.
            val isNormal = errStr.isNullOrEmpty()

            // 清理当前状态
            synchronized(FrpcManager) {
                // Clears only if no newer start replaced this uid, so a late exit of an old
                // instance leaves the new one tracked.
                if (currentUid == uid) {
                    currentUid = null
                    currentConfigContent = null
                }
            }

            if (isNormal) {
                FileLogger.i(TAG, uid)
            } else {
                FileLogger.e(TAG, "$uid: $errStr")
            }

            notifyExited(uid, isNormal, errStr)
        }, uid)
        t.isDaemon = true
        // 先通知启动，再启动线程：实例立即失败时，退出回调也只会在启动回调之后到达
        notifyStarted(uid)
        t.start()
        runThread = t
    }

    /**
     * 通过 PortMappingRecord 启动 frpc。
     */
    fun startFromRecord(record: PortMappingRecord) {
        // 先停止旧实例，避免其清理逻辑清空新记录
        stop()
        // Set after stop so it is not wiped; the stop inside start returns early because
        // currentUid is already null.
        currentRecord = record
        val cfg = buildConfigFromRecord(record)
        start(cfg)
    }

    /**
     * 停止当前实例。
     */
    fun stop() {
        val uid: String
        synchronized(this) {
            uid = currentUid ?: return
            currentUid = null
            currentConfigContent = null
            currentRecord = null
        }

        FileLogger.i(TAG, uid)
        try {
            // The running thread then finds currentUid changed and skips its own cleanup.
            Client.close(uid)
        } catch (e: Exception) {
            FileLogger.e(TAG, "Client.close 异常", e)
        }
    }

    /**
     * 当前是否有实例在运行。
     */
    fun isRunning(): Boolean {
        val uid: String
        synchronized(this) {
            uid = currentUid ?: return false
        }
        return try {
            // A Client exception is logged and reported as not running.
            Client.isRunning(uid)
        } catch (e: Exception) {
            FileLogger.e(TAG, "", e)
            false
        }
    }

    /**
     * 获取当前正在运行的实例 uid 列表。
     */
    fun getRunningUids(): List<String> {
        val data = Client.getUids() ?: return emptyList()
        if (data.isEmpty()) return emptyList()
        // For example, " a, b,," yields [a, b], since entries are trimmed and blanks dropped.
        return data.trim().split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    private fun buildConfigFromRecord(record: PortMappingRecord): String {
        val sb = StringBuilder()
        sb.append("[common]").append('\n')
        record.serverIp?.let { sb.append("server_addr = $it").append('\n') }
        // The server port always comes from TunnelDiagnostics; the record's serverPort becomes
        // remote_port.
        sb.append("server_port = ${TunnelDiagnostics.FRPS_SERVER_PORT}").append('\n')
        record.serverToken?.let { sb.append("token = $it").append('\n') }
        sb.append('\n')

        // A blank or missing token falls back to a generated name; for example, a null protocol
        // with localPort 8080 gives proxy_tcp_8080.
        val section = record.token?.takeIf { it.isNotBlank() }
            ?: ("proxy_" + (record.protocol ?: "tcp") + "_" + (record.localPort ?: 0))
        sb.append("[$section]").append('\n')

        sb.append("type = ${record.protocol ?: "tcp"}").append('\n')
        sb.append("local_ip = 127.0.0.1").append('\n')
        record.localPort?.let { sb.append("local_port = $it").append('\n') }
        record.serverPort?.let { sb.append("remote_port = $it").append('\n') }

        return sb.toString()
    }
}
