/*
 * Keeps an frpc tunnel running inside an Android foreground service. Intents arriving at
 * onStartCommand either shut everything down, or promote the service to the foreground and start
 * frpc, using either a JSON record or a record loaded with the saved token. Three sources can
 * restart the tunnel from activeRecord: FrpcManager listener callbacks, a 30 s main-thread
 * watchdog, and a network callback. These share restartAttempt, lastStartAtMs and restartJob. Once
 * ACTION_STOP or onDestroy sets the stopping flag, every restart path stops acting. Status text is
 * kept in notifyText, so every rebuilt notification shows the latest state.
 */
package com.prisafen.frpc

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import com.prisafen.frpc.model.PortMappingRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FrpcForegroundService : Service() {

    companion object {
        private const val TAG = "FrpcForegroundService"
        const val ACTION_START = "com.prisafen.frpc.ACTION_START_FRPC"
        const val ACTION_STOP = "com.prisafen.frpc.ACTION_STOP_FRPC"
        const val EXTRA_RECORD_JSON = "extra_record_json"
        const val ACTION_FRPC_STOPPED = "com.prisafen.frpc.FRPC_STOPPED"
        const val CHANNEL_ID = "frpc_foreground"
        const val NOTIFICATION_ID = 1001

        /** 启动后给 frpc 的稳定窗口，期间不做看门狗重连 */
        private const val START_GRACE_MS = 15_000L
        /** 看门狗/心跳快照的统一间隔（毫秒） */
        private const val WATCHDOG_INTERVAL_MS = 30_000L

        @Volatile
        var isRunning = false
            private set
    }

    /**
     * The record most recently started. While it is null there is nothing to guard, so the
     * watchdog, the network callback, onTaskRemoved and scheduleRestart all do nothing or stop.
     */
    private var activeRecord: PortMappingRecord? = null
    /**
     * Index into the backoff of restartDelayMs. It is reset to 0 after a successful start and
     * before every immediate watchdog or network reconnect.
     */
    private var restartAttempt = 0
    /**
     * elapsedRealtime of the last start attempt. Every start path updates it, and the watchdog
     * skips reconnecting until START_GRACE_MS has passed since this value.
     */
    private var lastStartAtMs = 0L
    /**
     * Null until the first watchdog tick, so that first tick always logs a change from "init".
     */
    private var lastRunningState: Boolean? = null
    /**
     * A pending delayed restart. It is cancelled before any other start, so a late backoff start
     * cannot fire on top of a fresh one.
     */
    private var restartJob: Job? = null
    private var connectivityManager: ConnectivityManager? = null

    /**
     * Set by ACTION_STOP and onDestroy. The listener, the watchdog and the network callback read
     * it to tell a deliberate stop from a crash.
     */
    @Volatile private var stopping = false
    /**
     * A blank value makes buildNotification fall back to the default running text.
     */
    @Volatile private var notifyText: String = ""

    // 协程作用域，供心跳快照、异常重连、Token 自动恢复等异步操作使用
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Bound to the main looper, so watchdog checks and network-triggered restarts run on the main
     * thread rather than on the ConnectivityManager callback thread.
     */
    @Suppress("DEPRECATION")
    private val watchdogHandler = Handler(Looper.getMainLooper()) // 主线程看门狗

    /**
     * Re-posts itself after every check, which keeps the loop running until onDestroy removes it.
     * onCreate schedules the first run one interval after creation.
     */
    private val watchdogRunnable = object : Runnable {
        override fun run() {
            checkTunnelAlive()
            watchdogHandler.postDelayed(this, WATCHDOG_INTERVAL_MS)
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            FileLogger.i(TAG, "🌐 网络可用: $network")
            // The check runs on the callback thread to avoid a needless post, and again inside the
            // post because the state can change before the main thread runs it.
            if (!stopping && activeRecord != null && !FrpcManager.isRunning()) {
                watchdogHandler.post {
                    if (!stopping && activeRecord != null && !FrpcManager.isRunning()) {
                        val record = activeRecord ?: return@post
                        FileLogger.i(TAG, "🌐 网络已恢复，立即重连隧道")
                        updateNotification(getString(R.string.notification_network_reconnect))
                        // Resetting the backoff and cancelling restartJob keeps a pending delayed
                        // restart from starting frpc a second time.
                        restartAttempt = 0
                        restartJob?.cancel()
                        lastStartAtMs = SystemClock.elapsedRealtime()
                        FrpcManager.startFromRecord(record)
                    }
                }
            }
        }

        // Only logs the loss. Recovery is left to the exit listener, the watchdog, or a later
        // onAvailable.
        override fun onLost(network: Network) {
            FileLogger.w(TAG, "🌐 网络断开: $network（隧道可能受影响）")
        }
    }

    // 屏幕存活探针——用广播监听 SCREEN_OFF/SCREEN_ON/USER_PRESENT。
    private val screenReceiver = object : BroadcastReceiver() {
        // Only writes the screen event to the log; it never changes tunnel state.
        override fun onReceive(context: Context?, intent: Intent?) {
            FileLogger.i(TAG, "📱 屏幕事件: ${intent?.action}")
        }
    }

    private val gson = Gson()

    private val frpcListener = object : FrpcManager.Listener {
        // A successful start resets the backoff, so the next crash waits 1 s again, and restores
        // the default notification text.
        override fun onFrpcStarted(uid: String) {
            restartAttempt = 0
            updateNotification(getString(R.string.notification_running_desc))
            FileLogger.i(TAG, "✅ frpc 启动成功 uid=$uid")
        }

        override fun onFrpcExited(uid: String, normal: Boolean, error: String?) {
            // While stopping, an exit is the expected result of FrpcManager.stop() and must not
            // trigger a restart or a second stopSelf.
            if (stopping) return
            if (normal) {
                FileLogger.i(TAG, "frpc 正常停止 uid=$uid")
                // A normal exit ends the service. An abnormal one goes to the backoff restart
                // instead.
                stopSelf()
            } else {
                FileLogger.e(TAG, "⚠️ frpc 异常退出 uid=$uid: $error")
                scheduleRestart(error)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // isRunning becomes true before anything else runs. The listener is registered before any
        // start command arrives, so no start or exit event is missed.
        isRunning = true
        stopping = false
        FileLogger.init(this)
        createNotificationChannel()
        FrpcManager.addListener(frpcListener)

        // 注册网络状态变化回调
        connectivityManager = getSystemService(ConnectivityManager::class.java)
        connectivityManager?.let { cm ->
            try {
                // API 24 and later track the system default network. Older versions watch any
                // network with internet capability. If registration fails, the failure is logged
                // and the service runs without network-triggered reconnects.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cm.registerDefaultNetworkCallback(networkCallback)
                } else {
                    cm.registerNetworkCallback(
                        NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build(),
                        networkCallback
                    )
                }
            } catch (e: Exception) {
                FileLogger.w(TAG, "注册网络回调失败: ${e.message}")
            }
        }

        // 启动看门狗
        watchdogHandler.postDelayed(watchdogRunnable, WATCHDOG_INTERVAL_MS)

        // 注册屏幕事件广播接收器（存活探针）
        // Android 13+ (API 33) 上显式声明为不导出
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        try {
            // From API 33 a receiver registered at runtime must state whether it is exported. Here
            // it is registered as not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(screenReceiver, filter)
            }
        } catch (e: Exception) {
            FileLogger.w(TAG, "注册屏幕事件监听失败: ${e.message}")
        }
        // 设备身份信息：机型、系统与应用版本，便于跨机型/跨版本诊断
        FileLogger.i(TAG, "设备信息: ${Build.MANUFACTURER} ${Build.MODEL}, " +
            "Android ${Build.VERSION.RELEASE}(SDK ${Build.VERSION.SDK_INT}), " +
            "app ${appVersionName()}")
        FileLogger.i(TAG, "前台服务创建 (frpc running=${FrpcManager.isRunning()})")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // ACTION_STOP 不调 startForeground()，直接停止并返回 START_NOT_STICKY
        if (intent?.action == ACTION_STOP) {
            // stopping must be set before FrpcManager.stop(), so that the exit callback stop()
            // causes is ignored rather than restarted.
            stopping = true
            restartJob?.cancel()
            FileLogger.i(TAG, "收到停止指令 ACTION_STOP")
            FrpcManager.stop()
            // 附带 ACTION_FRPC_STOPPED，让 MainActivity 能识别来自通知的停止路径
            val activityIntent = Intent(this, MainActivity::class.java).apply {
                action = ACTION_FRPC_STOPPED
                this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            startActivity(activityIntent)
            stopSelf()
            // START_NOT_STICKY keeps the system from recreating the service after an explicit
            // stop.
            return START_NOT_STICKY
        }

        // 其他路径（包括系统重启的 null intent、ACTION_START）：立即晋升前台
        FileLogger.d(TAG, "onStartCommand: promoting to foreground (action=${intent?.action})")
        try {
            // startForeground runs before any other work on every non-stop path. If it throws, the
            // service stops itself and asks not to be recreated.
            startForeground(NOTIFICATION_ID, buildNotification())
        } catch (e: Exception) {
            FileLogger.e(TAG, "startForeground failed: ${e.message}")
            stopSelf()
            return START_NOT_STICKY
        }

        // Malformed or missing JSON yields a null record, and the command falls back to token
        // recovery.
        if (intent?.action == ACTION_START) {
            val json = intent.getStringExtra(EXTRA_RECORD_JSON)
            val record = json?.let {
                try { gson.fromJson(it, PortMappingRecord::class.java) } catch (e: Exception) {
                    FileLogger.e(TAG, "解析 record JSON 失败: $json", e)
                    null
                }
            }
            if (record != null) {
                // Uses the record's equals. A repeated start of the same record while frpc runs is
                // ignored, for example one sent by onTaskRemoved; a different record restarts
                // through startFrpc.
                if (FrpcManager.isRunning() && record == activeRecord) {
                    FileLogger.d(TAG, "frpc 已在运行且记录未变化，忽略重复的 ACTION_START")
                } else {
                    startFrpc(record)
                }
            } else {
                FileLogger.w(TAG, "ACTION_START 无有效 record，改用 Token 恢复")
                attemptAutoRestart()
            }
        } else if (intent?.action == null && !FrpcManager.isRunning()) {
            attemptAutoRestart()
        }

        // 系统回收进程后自动重启服务
        return START_STICKY
    }

    /** 系统内存压力分级回调，仅记录日志 */
    @Suppress("DEPRECATION")
    override fun onTrimMemory(level: Int) {
        // Only logs the level with a readable name; no memory is released here.
        val levelName = trimLevelName(level)
        FileLogger.w(TAG, "⚠️ onTrimMemory level=$level ($levelName)")
        super.onTrimMemory(level)
    }

    override fun onLowMemory() {
        FileLogger.w(TAG, "⚠️ onLowMemory")
        super.onLowMemory()
    }

    /** trim level 转字符串方便日志阅读 */
    private fun trimLevelName(level: Int): String = when (level) {
        // Maps the listed level values to names for logging; any other value becomes UNKNOWN with
        // the raw number.
        TRIM_MEMORY_UI_HIDDEN -> "UI_HIDDEN"
        TRIM_MEMORY_BACKGROUND -> "BACKGROUND"
        TRIM_MEMORY_MODERATE -> "MODERATE"
        TRIM_MEMORY_COMPLETE -> "COMPLETE"
        TRIM_MEMORY_RUNNING_MODERATE -> "RUNNING_MODERATE"
        TRIM_MEMORY_RUNNING_LOW -> "RUNNING_LOW"
        TRIM_MEMORY_RUNNING_CRITICAL -> "RUNNING_CRITICAL"
        else -> "UNKNOWN($level)"
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // 服务未主动要求停止且仍有活跃映射记录 → 主动重启自己
        if (!stopping && activeRecord != null) {
            FileLogger.i(TAG, "🗑️ 最近任务被划掉，主动保活重启前台服务")
            try {
                val restart = Intent(applicationContext, FrpcForegroundService::class.java).apply {
                    action = ACTION_START
                    putExtra(EXTRA_RECORD_JSON, gson.toJson(activeRecord))
                }
                // API 26 and later require startForegroundService for this start, which obliges
                // the startForeground call that onStartCommand always makes first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(restart)
                } else {
                    startService(restart)
                }
            } catch (e: Exception) {
                // 重启失败不视为错误，仅记录
                FileLogger.w(TAG, "onTaskRemoved 重启服务失败（忽略）: ${e.message}")
            }
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        FileLogger.i(TAG, "onDestroy (stopping=$stopping, frpcRunning=${FrpcManager.isRunning()})")
        // stopping is set before the cleanup, so exit callbacks that arrive late cause no restart.
        // Unregistering is wrapped because registration in onCreate may have failed.
        isRunning = false
        stopping = true
        restartJob?.cancel()
        watchdogHandler.removeCallbacks(watchdogRunnable)
        // 清理网络回调
        try { connectivityManager?.unregisterNetworkCallback(networkCallback) } catch (_: Exception) {}
        // 反注册屏幕事件监听
        try { unregisterReceiver(screenReceiver) } catch (_: Exception) {}
        FrpcManager.removeListener(frpcListener)
        serviceScope.cancel()
        // 隐藏悬浮窗
        FloatingWindowController.hide()
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    // ---------- frpc 控制 ----------

    private fun startFrpc(record: PortMappingRecord) {
        // activeRecord is set before the start, so the watchdog and crash restarts can reuse it.
        // lastStartAtMs opens the watchdog grace window.
        activeRecord = record
        lastStartAtMs = SystemClock.elapsedRealtime()
        FileLogger.i(TAG, "🚀 启动 frpc: server=${record.serverIp}:${record.serverPort} local=${record.localPort} proxy=${record.token ?: ""}")
        FrpcManager.startFromRecord(record)
        // 显示悬浮窗
        showFloatingIfEnabled()
    }

    /** 如果悬浮窗保活功能开启且已授权，则在前台服务启动时同步显示悬浮窗 */
    private fun showFloatingIfEnabled() {
        // The overlay is shown only when the feature is enabled and overlay permission is granted.
        // Otherwise the method returns quietly, logging only the missing permission.
        if (!KeepAliveHelper.isFloatingWindowEnabled(this)) return
        if (!KeepAliveHelper.canDrawOverlays(this)) {
            FileLogger.w(TAG, "已开启悬浮窗保活但未授权，跳过显示")
            return
        }
        FloatingWindowController.show(this)
    }

    // ---------- 看门狗 ----------

    /**
     * 看门狗检查（无论 frpc 是否在运行都输出心跳快照）
     *
     * 职责一：周期输出心跳快照到日志
     * 职责二：如果 frpc 意外死亡，立即重连隧道
     */
    private fun checkTunnelAlive() {
        // 每轮只读一次运行状态，状态打印与重连判定使用同一个值
        val running = FrpcManager.isRunning()

        // 与上一轮比较，状态变化时打印一条 INFO 日志
        if (lastRunningState != running) {
            // Example: with no earlier tick and frpc up, this logs "init -> true". Later ticks log
            // only when the value flips.
            FileLogger.i(TAG, "🔀 frpc 状态变化: ${lastRunningState?.toString() ?: "init"} -> $running")
            lastRunningState = running
        }

        // 无论 frpc 是否运行，总在 IO 线程生成一条诊断快照并输出到日志
        val active = activeRecord
        // activeRecord is captured first, so the snapshot reflects this tick. The report is built
        // on IO and logged on Main; cancelling serviceScope in onDestroy drops any pending one.
        serviceScope.launch {
            val report = withContext(Dispatchers.IO) { TunnelDiagnostics.collect(this@FrpcForegroundService, active) }
            FileLogger.i(TAG, "🩺 心跳快照\n$report")
        }

        // A snapshot is still logged when stopping, but no reconnect is made.
        if (stopping) return          // ACTION_STOP 已触发退出，不做重连
        val record = activeRecord ?: return       // 用户从未启动过，无需守护

        // 刚启动不足 START_GRACE_MS，让 frpc 稳定起来，不做重连
        if (SystemClock.elapsedRealtime() - lastStartAtMs < START_GRACE_MS) return

        // Example: frpc starts at T, the tick at T+10 s returns on the grace check, and the tick
        // at T+40 s reaches this line and reconnects only if frpc is down.
        if (running) return // frpc 正常运行，只是输出心跳，不做重连

        FileLogger.w(TAG, "🐶 看门狗：隧道已不在运行，立即重连")
        updateNotification(getString(R.string.notification_watchdog_reconnect))
        // An immediate reconnect resets the backoff and cancels any pending delayed restart, so
        // only one start is in flight.
        restartAttempt = 0
        restartJob?.cancel()
        lastStartAtMs = SystemClock.elapsedRealtime()
        FrpcManager.startFromRecord(record)
    }

    // ---------- 异常退出重连 ----------

    private fun scheduleRestart(error: String?) {
        // An abnormal exit with no record has nothing to retry, so the service ends.
        val record = activeRecord ?: run {
            FileLogger.w(TAG, "frpc 异常退出但无活动记录，停止服务")
            stopSelf()
            return
        }
        // The delay is read before incrementing. Attempts 0 to 4 wait 1, 2, 4, 8 and 16 s, and
        // every attempt from 5 on waits 30 s. The notification therefore shows a 1-based count.
        val delay = restartDelayMs(restartAttempt)
        restartAttempt++
        val shortError = error?.take(300) ?: "未知原因"
        FileLogger.w(TAG, "🔄 frpc 异常退出（$shortError），${delay / 1000}s 后自动重连（第 $restartAttempt 次）")
        updateNotification(
            getString(
                R.string.notification_reconnecting,
                delay / 1000,
                restartAttempt
            )
        )
        // Keeps at most one delayed restart pending.
        restartJob?.cancel()
        restartJob = serviceScope.launch {
            kotlinx.coroutines.delay(delay)
            // Skips the start if the watchdog or the network callback already brought frpc back
            // during the delay.
            if (FrpcManager.isRunning()) return@launch
            lastStartAtMs = SystemClock.elapsedRealtime()
            FrpcManager.startFromRecord(record)
        }
    }

    // ---------- Token 自动恢复 ----------

    private fun attemptAutoRestart() {
        // Without a saved token there is no way to fetch records, so the service stops.
        val token = TokenManager.getToken(this)
        if (token == null) {
            FileLogger.w(TAG, "无已保存 Token，无法自动恢复，停止服务")
            stopSelf()
            return
        }
        FileLogger.i(TAG, "frpc 未运行，尝试用已保存 Token 自动恢复隧道...")
        serviceScope.launch {
            val record = withContext(Dispatchers.IO) {
                // A failed load is treated like an empty list. The first record that is active,
                // not expired and has androidControlEnabled exactly true is chosen, and a null
                // flag does not qualify.
                loadByTokenResult(token).getOrNull()
            }?.firstOrNull { it.isActive() && !it.isExpired() && it.androidControlEnabled == true }
            if (record != null) {
                // Runs back on the Main dispatcher, so activeRecord is written from the same
                // thread as the watchdog.
                startFrpc(record)
            } else {
                FileLogger.w(TAG, "自动恢复失败：无有效端口映射记录，停止服务")
                stopSelf()
            }
        }
    }

    // ---------- 通知 ----------

    private fun createNotificationChannel() {
        // Channels exist only on API 26 and later. IMPORTANCE_LOW shows the notification without
        // sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = getString(R.string.notification_channel_desc)
                setShowBadge(false)
            }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    private fun buildNotification(): Notification {
        // Reads the latest text stored by updateNotification, so startForeground and updates share
        // one layout.
        val text = notifyText.ifBlank { getString(R.string.notification_running_desc) }

        // 点击通知 → 打开 MainActivity
        val openPi = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a
                // new one.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // 停止按钮 → 通过 startService 投递 ACTION_STOP 到本服务的 onStartCommand
        val stopPi = PendingIntent.getService(
            this, 1,
            Intent(this, FrpcForegroundService::class.java).apply {
                // Request codes 0 and 1 keep the two PendingIntents distinct, so UPDATE_CURRENT
                // does not overwrite one with the other.
                action = ACTION_STOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_running))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)           // 用户无法上划消除
            .setContentIntent(openPi)
            .addAction(android.R.drawable.ic_media_pause, getString(R.string.notification_stop), stopPi)
            .build()
    }

    private fun updateNotification(text: String) {
        // The text is stored first, so any later rebuild keeps it. Notifying with NOTIFICATION_ID
        // replaces the foreground notification in place.
        notifyText = text
        try {
            getSystemService(NotificationManager::class.java)
                ?.notify(NOTIFICATION_ID, buildNotification())
        } catch (e: Exception) {
            FileLogger.e(TAG, "更新通知失败: ${e.message}")
        }
    }

    // ---------- 工具 ----------

    private fun restartDelayMs(attempt: Int): Long {
        // For attempts 0 to 4, the delay is 2 to the attempt in seconds, for example attempt 3
        // gives 8 s. Attempt 5 and later are capped at 30 s.
        val seconds = if (attempt < 5) (1L shl attempt) else 30L
        return seconds * 1000L
    }

    /**
     * 获取当前应用版本（用于日志标记版本号）。
     */
    private fun appVersionName(): String {
        return try {
            val pkg = packageManager.getPackageInfo(packageName, 0)
            // Falls back to "?" when versionName is null or the lookup throws.
            pkg.versionName ?: "?"
        } catch (e: Exception) {
            "?"
        }
    }
}
