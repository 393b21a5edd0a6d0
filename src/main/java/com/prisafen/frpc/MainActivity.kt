/*
 * Runs the main screen. It reads the saved token, asks the cloud API for the port-mapping record
 * and checks it. If the record passes, it is saved and handed as JSON to FrpcForegroundService,
 * which runs the tunnel. The fields isRunning, loadedRecord, startInFlight and pendingRecord link
 * the start/stop button to FrpcManager callbacks and to the service's own running state, and
 * onResume reconciles them again. While the tunnel runs, a 15‑minute handler loop fetches the
 * record again and force-stops frpc if it is no longer valid. At startup the agreement gate comes
 * first, then cached-record hints, then a silent update check.
 */
package com.prisafen.frpc

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.prisafen.frpc.databinding.ActivityMainBinding
import com.prisafen.frpc.model.AgreementData
import com.prisafen.frpc.model.PortMappingRecord
import com.prisafen.frpc.model.UpdateInfo
import com.prisafen.frpc.service.CloudApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 主页面：通过 Token 加载配置并控制 frpc 隧道的启动与停止。
 */
class MainActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate before any other step; every UI method assumes it is already set.
     */
    private lateinit var binding: ActivityMainBinding

    /**
     * Changed only through setRunning, so the button text and colour always match it; the periodic
     * check also reads it to decide whether to keep running.
     */
    private var isRunning = false
    /**
     * Non-null only after a fetched record passed every check in loadByToken, or after a restore
     * in syncRunningState; the button handler uses it with isRunning to choose between loading and
     * stopping.
     */
    private var loadedRecord: PortMappingRecord? = null
    /**
     * Stops update checks from overlapping; it is cleared as soon as the request returns, even
     * when the activity is finishing.
     */
    private var checkingUpdate = false
    /**
     * Held only in memory, so it lasts for this activity instance; it blocks automatic checks but
     * not manual ones from the About dialog.
     */
    private var updateRemindLater = false
    /**
     * Holds the record while the notification-permission prompt is open; the launcher callback or
     * the rationale's deny button consumes it and clears it.
     */
    private var pendingRecord: PortMappingRecord? = null
    /**
     * Set from startFrpcAsync until onFrpcStarted, a stop path or a syncRunningState that finds
     * neither frpc nor the service running; that one polls once more instead of resetting the UI
     * to stopped during startup.
     */
    private var startInFlight = false

    // 服务有效性检测
    private val checkHandler = Handler(Looper.getMainLooper())
    /**
     * 15 × 60 × 1000 = 900000 ms between validity checks.
     */
    private val checkIntervalMs = 15 * 60 * 1000L
    /**
     * One shared Runnable instance, so removeCallbacks can reliably cancel the pending check.
     */
    private val recordCheckRunnable = Runnable { performRecordCheck() }

    // Token 配置页跳转：返回结果码为 RESULT_TOKEN_CHANGED 时刷新 Token 状态
    private val configLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == ConfigActivity.RESULT_TOKEN_CHANGED) {
            // Only result code RESULT_TOKEN_CHANGED refreshes the token label; any other result
            // leaves it unchanged.
            refreshTokenState()
        }
    }

    // FRPC 生命周期监听
    private val frpcListener = object : FrpcManager.Listener {
        // This is the real confirmation that startup finished; startFrpcAsync has already shown
        // the running state optimistically, so this step only clears the in-flight flag and
        // re-applies it.
        override fun onFrpcStarted(uid: String) {
            startInFlight = false
            setRunning(true)
            appendLog("✅ frpc 已启动")
        }

        // Only writes a log entry here; isRunning and loadedRecord are not touched, so the button
        // stays as it was until a stop path or syncRunningState changes it.
        override fun onFrpcExited(uid: String, normal: Boolean, error: String?) {
            if (normal) {
                appendLog("⏹ frpc 已停止")
            } else {
                // The reconnect note is added only while the foreground service still reports that
                // it is running.
                val retry = if (FrpcForegroundService.isRunning) "，将自动重连" else ""
                // Long error text is cut to 200 characters; a null error logs a fallback reason
                // instead.
                appendLog("⚠️ frpc 异常退出: ${error?.take(200) ?: "未知原因"}$retry")
            }
        }
    }

    // 通知权限请求 launcher
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        // 无论拒绝与否，只要权限请求已处理，就执行待处理的服务启动
        pendingRecord?.let { record ->
            startFrpcAsync(record)
            // Cleared after starting, so a later permission result cannot start the same record a
            // second time.
            pendingRecord = null
        }
        // The tunnel is already started above whether the result was a grant or a denial; this
        // branch only decides what to tell the user.
        if (isGranted) {
            appendLog("✅ 通知权限已获取")
        } else {
            // 拒绝：区分是否永久拒绝，引导去设置页
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
            ) {
                // On API 33+, a denial with no rationale to show is handled as a permanent denial,
                // and the user is pointed to the system settings page.
                showNotificationPermissionPermanentlyDenied()
            } else {
                appendLog("⚠️ 通知权限被拒绝，前台服务通知将不会显示，系统可能优先终止后台服务")
            }
        }
    }

    /**
     * The single place that changes isRunning, so the button UI is redrawn on every state change.
     */
    private fun setRunning(value: Boolean) {
        isRunning = value
        refreshServiceState()
    }

    /**
     * Order matters here: binding and FileLogger come before any logging or UI work, and the
     * listener is registered before the state refreshes run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 初始化文件日志
        FileLogger.init(this)

        // 校验已接受的协议版本
        val acceptedVersion = AgreementManager.getAcceptedVersion(this)
        // A null version means the user has never accepted, which shows the blocking gate;
        // otherwise the version check runs in the background without blocking.
        if (acceptedVersion == null) {
            // 从未接受过：显示加载弹窗并阻塞 UI
            showAgreementGate()
        } else {
            // 已接受过：后台拉取最新版本，若版本有升级则弹窗重新确认
            verifyAgreementVersionInBackground(acceptedVersion)
        }

        // Paired with removeListener in onDestroy, so callbacks never reach a destroyed activity.
        FrpcManager.addListener(frpcListener)
        setupListeners()
        refreshTokenState()
        // 启动时检查本地缓存的记录是否已失效
        checkLocalRecordExpiry()
        // 检查本地缓存的记录状态是否为 INVALID
        checkLocalRecordInvalid()
        // 启动后延迟 3 秒静默检查更新
        lifecycleScope.launch {
            // Runs after a 3000 ms delay; lifecycleScope cancels it if the activity is destroyed
            // first.
            delay(3000)
            checkForUpdates(manual = false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Must run before ensureForegroundNotification, because that method relies on the
        // isRunning value this call may restore.
        syncRunningState()
        // 返回前台时确保前台服务通知就绪
        ensureForegroundNotification()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // 从通知栏停止后进入，同步最新状态
        if (intent.action == FrpcForegroundService.ACTION_FRPC_STOPPED) {
            // Any other intent action is ignored.
            handleExternalStop()
        }
    }

    /**
     * 弹出协议加载弹窗并进入首次确认流程。
     * 先以"正在加载"提示阻止用户操作，再异步获取协议数据，成功后弹出协议详情弹窗。
     */
    private fun showAgreementGate() {
        // This dialog cannot be cancelled, so the user cannot use the screen until the agreement
        // data arrives.
        val loadingDialog = MaterialAlertDialogBuilder(
            this,
            R.style.CustomAlertDialogTheme
        )
            .setTitle("用户协议与隐私政策")
            .setMessage("正在加载协议内容...")
            .setCancelable(false)
            .create()

        loadingDialog.show()

        lifecycleScope.launch {
            com.prisafen.frpc.showAgreementGate(this@MainActivity, loadingDialog)
        }
    }

    /**
     * 后台检测协议版本是否有更新。
     * 不阻塞 UI；若拉取失败则使用本地缓存的协议，无缓存时静默忽略。
     */
    private fun verifyAgreementVersionInBackground(acceptedVersion: String) {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                fetchAgreementsForVerification(this@MainActivity)
            }
            if (isFinishing || isDestroyed) return@launch
            // Uses the fresh result first, then the cached agreements; if neither exists, it
            // returns without any prompt.
            val data = result.getOrNull() ?: AgreementManager.getCachedAgreements(this@MainActivity) ?: return@launch
            // 服务端版本高于本地已接受版本：弹窗要求重新确认
            if (AgreementManager.compareVersion(data.version, acceptedVersion) > 0) {
                FileLogger.i("AgreementGate", "检测到新版本协议 ${data.version}，重新确认")
                showAgreementDialog(data)
            }
        }
    }

    /**
     * 展示协议详情弹窗。
     * 用户点击"同意"则写入本地版本号并关闭；点击"不同意"则退出应用。
     */
    internal fun showAgreementDialog(data: AgreementData) {
        // Called after asynchronous work, so it returns if the activity is already going away.
        if (isFinishing || isDestroyed) return

        // Inflated with no parent, because the dialog provides the container through setView.
        val contentView = layoutInflater.inflate(R.layout.dialog_agreement, null)
        contentView.findViewById<android.widget.TextView>(R.id.tvAgreementTermsTitle)
            .text = data.terms?.title ?: "用户使用协议"
        contentView.findViewById<android.widget.TextView>(R.id.tvAgreementTermsContent)
            .text = data.terms?.content ?: ""
        contentView.findViewById<android.widget.TextView>(R.id.tvAgreementPrivacyTitle)
            .text = data.privacy?.title ?: "隐私协议"
        contentView.findViewById<android.widget.TextView>(R.id.tvAgreementPrivacyContent)
            .text = data.privacy?.content ?: ""

        // Buttons are created with null listeners and replaced after show(), so a click no longer
        // closes the dialog automatically and each handler controls dismissal itself.
        val dialog = MaterialAlertDialogBuilder(this, R.style.CustomAlertDialogTheme)
            .setTitle("用户协议与隐私政策")
            .setView(contentView)
            .setCancelable(false)
            .setNegativeButton("不同意", null)
            .setPositiveButton("同意并继续", null)
            .create()

        // Together with setCancelable(false), this blocks both back presses and outside touches,
        // so only the two buttons close the dialog.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

        // 圆角背景
        dialog.window?.setBackgroundDrawable(GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.WHITE)
            cornerRadius = 24f
        })

        // getButton returns a button only after show(), which is why the styling and listeners
        // come after that call.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(Color.BLACK)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.BLACK)

        // 不同意：退出应用
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener {
            dialog.dismiss()
            // Declining finishes this activity, and no accepted version is written.
            finish()
        }

        // 同意并继续：写入版本号，关闭弹窗
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            // The version is saved only here, so a declined or never-shown dialog leaves the
            // stored version unchanged.
            AgreementManager.setAcceptedVersion(this, data.version)
            dialog.dismiss()
        }
    }

    /**
     * 拉取协议失败的提示弹窗。
     * 用户点击"重试"后重新展示加载弹窗。
     */
    internal fun showAgreementErrorDialog() {
        // Same guard as the agreement dialog, because this is also reached from a coroutine.
        if (isFinishing || isDestroyed) return

        val dialog = MaterialAlertDialogBuilder(this, R.style.CustomAlertDialogTheme)
            .setTitle("加载失败")
            .setMessage("无法获取用户协议内容，请检查网络后重试。")
            .setCancelable(false)
            .setNegativeButton("退出", null)
            .setPositiveButton("重试", null)
            .create()

        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

        dialog.window?.setBackgroundDrawable(GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.WHITE)
            cornerRadius = 24f
        })

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(Color.BLACK)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.BLACK)

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener {
            dialog.dismiss()
            finish()
        }

        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            dialog.dismiss()
            // Retry reopens the loading gate, which starts a fresh fetch.
            showAgreementGate()
        }
    }

    override fun onDestroy() {
        // The timer is cancelled and the listener removed before super; the tunnel service itself
        // is not stopped, so it can outlive the activity.
        stopRecordCheck()
        FrpcManager.removeListener(frpcListener)
        super.onDestroy()
    }

    private fun setupListeners() {
        binding.cardStartStop.setOnClickListener {
            // Loading happens only when the app is not running and has no record; in every other
            // case a click stops. Example: isRunning false with loadedRecord set still takes the
            // stop path.
            if (!isRunning && loadedRecord == null) {
                // 未运行且无已加载记录：走 Token 加载流程
                val token = TokenManager.getToken(this)
                if (token != null) {
                    // loadByToken suspends for network I/O, so it runs in lifecycleScope.
                    lifecycleScope.launch { loadByToken(token) }
                } else {
                    // With no stored token, the user only sees a hint and no request is made.
                    Snackbar.make(binding.root, R.string.config_token_required, Snackbar.LENGTH_SHORT).show()
                }
            } else {
                lifecycleScope.launch { stopTokenFrpc() }
            }
        }

        // 底栏
        binding.cardConfig.setOnClickListener {
            // Launched through configLauncher so the returned result code can refresh the token
            // label.
            configLauncher.launch(Intent(this, ConfigActivity::class.java))
        }

        binding.layoutBuyService.setOnClickListener {
            // The address depends on the API environment; openUrl handles the case where no
            // browser is available.
            openUrl(getBuyServiceUrl())
        }

        binding.layoutTutorial.setOnClickListener {
            openUrl("https://www.bilibili.com/video/BV1M5YE6HE6V")
        }

        binding.layoutContact.setOnClickListener {
            // Opens a mail composer, with a fallback message if no mail app exists.
            contactService()
        }

        binding.layoutSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        binding.layoutAbout.setOnClickListener {
            showAboutDialog()
        }
    }

    /**
     * There are only two visual states, chosen from isRunning alone.
     */
    private fun refreshServiceState() {
        if (isRunning) {
            binding.tvStartMain.text = getString(R.string.btn_token_stop)
            binding.tvStartSub.text = getString(R.string.btn_sub_running)
            binding.cardStartStop.setCardBackgroundColor(ContextCompat.getColor(this, R.color.btn_stop_bg))
        } else {
            binding.tvStartMain.text = getString(R.string.btn_token_load)
            binding.tvStartSub.text = getString(R.string.btn_sub_stopped)
            binding.cardStartStop.setCardBackgroundColor(ContextCompat.getColor(this, R.color.btn_start_bg))
        }
    }

    private fun refreshTokenState() {
        // Reflects only whether a token is configured locally, not whether the server still
        // accepts it.
        binding.tvConfigSub.text = if (TokenManager.isConfigured(this)) {
            getString(R.string.config_token_ready)
        } else {
            getString(R.string.config_token_not_ready)
        }
    }

    /** 用 Token 向服务端请求端口映射记录，成功后展示并自动启动 */
    internal suspend fun loadByToken(token: String) {
        // Disabled during the fetch to block repeated clicks; every failure branch re-enables it,
        // and on success startFrpcAsync re-enables it.
        binding.cardStartStop.isEnabled = false
        appendLog("⏳ 正在通过 Token 加载配置...")

        // The network call runs on the IO dispatcher; failures come back as a Result, not as a
        // thrown exception.
        val result = withContext(Dispatchers.IO) { loadByTokenResult(token) }

        if (result.isFailure) {
            // A failure with no message shows a fallback text.
            val msg = result.exceptionOrNull()?.message ?: "未知错误"
            appendLog("❌ 加载失败: $msg")
            binding.cardStartStop.isEnabled = true
            Snackbar.make(binding.root, "加载失败: $msg", Snackbar.LENGTH_LONG).show()
            return
        }

        val records = result.getOrThrow()
        // An empty list means the token has no mapping, so it is marked invalid through
        // TokenManager and nothing starts.
        if (records.isEmpty()) {
            appendLog("⚠️ 该 Token 没有对应的端口映射（可能已被删除）")
            binding.cardStartStop.isEnabled = true
            TokenManager.markInvalid(this@MainActivity)
            Snackbar.make(binding.root, R.string.home_token_invalid, Snackbar.LENGTH_LONG).show()
            return
        }

        // Only the first record is used; any further records are ignored.
        val record = records.first()

        // 过期校验：使用 PortMappingRecord.isExpired() 条件命中时判定过期
        if (record.isExpired()) {
            appendLog("⚠️ 该服务已过期")
            persistRecord(record)
            binding.cardStartStop.isEnabled = true
            Snackbar.make(binding.root, R.string.service_expired_hint, Snackbar.LENGTH_LONG).show()
            return
        }

        if (!record.isActive()) {
            appendLog("⚠️ 端口映射状态为 ${record.status}，不可用")
            persistRecord(record)
            binding.cardStartStop.isEnabled = true
            Snackbar.make(binding.root, "映射状态: ${record.status}，无法启动", Snackbar.LENGTH_LONG).show()
            return
        }

        // Android 设备控制前置校验：未开启则不启动 frpc
        if (record.androidControlEnabled != true) {
            appendLog("⚠️ 该服务未开启 Android设备控制，无法用于控制本设备")
            persistRecord(record)
            binding.cardStartStop.isEnabled = true
            Snackbar.make(binding.root, R.string.record_invalid_not_android, Snackbar.LENGTH_LONG).show()
            return
        }

        // Set only after every check passes, so a non-null loadedRecord means a record that can be
        // started.
        loadedRecord = record
        persistRecord(record)
        appendLog("✅ 配置加载成功")
        // Loading leads straight into the permission check and then to starting the tunnel.
        requestPermissionBeforeStart(record)  // 加载完成后自动启动
    }

    /**
     * 启动前检查通知权限：
     * API 33+ 且未获取 → 请求权限后再启动
     * API 33+ 且已获取 / 旧版本 → 直接启动
     */
    private fun requestPermissionBeforeStart(record: PortMappingRecord) {
        // Below API 33, notifications need no runtime permission, so the tunnel starts directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            startFrpcAsync(record)
            return
        }

        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED

        if (granted) {
            startFrpcAsync(record)
        } else {
            // 存储待启动 record，等权限回调后继续
            pendingRecord = record
            // 用户可能已拒绝过（但未达到永久拒绝），先弹对话框说明原因再请求
            if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                MaterialAlertDialogBuilder(this)
                    .setTitle("需要通知权限")
                    .setMessage("应用需要在通知栏常驻图标以保持后台连接不被系统终止。\n\n如果拒绝权限，服务仍会启动，但通知图标不会显示，系统可能优先终止后台服务。")
                    .setCancelable(false)
                    .setPositiveButton("允许") { _, _ ->
                        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                    .setNegativeButton("拒绝") { _, _ ->
                        appendLog("⚠️ 通知权限被拒绝，前台服务通知将不会显示，系统可能优先终止后台服务")
                        // The deny button never reaches the launcher, so this button starts the
                        // tunnel and clears pendingRecord itself.
                        startFrpcAsync(record)   // 拒绝也启动服务
                        pendingRecord = null
                    }
                    .show()
            } else {
                // 无需说明原因：直接请求系统权限
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /** 永久拒绝权限，弹出引导对话框跳转系统设置 */
    private fun showNotificationPermissionPermanentlyDenied() {
        // Opens this app's system settings page only when the user chooses to.
        MaterialAlertDialogBuilder(this)
            .setTitle("通知权限已关闭")
            .setMessage("应用需要在通知栏常驻图标以保持后台连接不被系统终止。\n\n请在系统设置中手动开启通知权限，否则系统可能优先终止后台服务。")
            .setPositiveButton("去设置") { _, _ ->
                openSystemSettings()
            }
            .setNegativeButton("知道了", null)
            .show()
    }

    /**
     * Activity 恢复时同步真实运行状态。
     * 场景：用户从通知点击"停止"退出 App 后再打开 → Manager 已停止但 UI 仍显示运行中。
     * 反向场景（后台保活）：App 退到后台 / 被系统回收界面 / 重新打开时，原生 Manager
     * 与前台服务可能仍存活，但界面状态（isRunning / loadedRecord）已丢失或未更新——
     * 此处给予恢复，避免界面显示"已停止"而实际隧道仍在连接的割裂体验。
     */
    private fun syncRunningState() {
        // Skipped while the activity is closing, so no delayed re-poll touches a dead UI.
        if (isFinishing || isDestroyed) return

        // A live FrpcManager always wins: the UI is treated as running even if the activity lost
        // its state.
        if (FrpcManager.isRunning()) {
            // 激进恢复：Manager 活着即视为运行中，确保界面不割裂
            startInFlight = false
            if (loadedRecord == null) {
                // The record is recovered from the manager first, then from the token cache; it
                // may stay null if both lack data.
                loadedRecord = FrpcManager.getCurrentRecord() ?: restoreRecordFromCache()
            }
            // Changes state only on the move from stopped to running, so repeated resumes do not
            // reset the timer or log the message again.
            if (!isRunning) {
                setRunning(true)
                startRecordCheck()
                appendLog("🔄 检测到 frpc 隧道仍在运行，已恢复界面状态")
            }
        } else {
            // The service is alive but the manager is not running yet, so this polls again every
            // 1500 ms until one of them changes.
            val serviceRunning = FrpcForegroundService.isRunning
            if (serviceRunning && TokenManager.isConfigured(this)) {
                binding.root.postDelayed({ syncRunningState() }, 1500)
            } else {
                // A start is still in progress, so this waits one more poll instead of marking the
                // app stopped too early; if the service never started frpc, that poll stops it.
                if (startInFlight) {
                    startInFlight = false
                    binding.root.postDelayed({ syncRunningState() }, 1500)
                    return
                }
                // Neither the manager nor the service is running and no start is pending, so the
                // UI falls back to stopped.
                loadedRecord = null
                if (isRunning) {
                    setRunning(false)
                    stopRecordCheck()
                }
            }
        }
    }

    /** 从持久化的 Token 缓存还原最小可用的 PortMappingRecord */
    private fun restoreRecordFromCache(): PortMappingRecord? {
        // Returns null unless there is a token, a non-blank server IP and a positive local port; a
        // server port of 0 or less becomes null.
        val token = TokenManager.getToken(this) ?: return null
        val serverIp = TokenManager.getServerIp(this)
        val localPort = TokenManager.getLocalPort(this)
        if (serverIp.isBlank() || localPort <= 0) return null
        return PortMappingRecord(
            token = token,
            serverIp = serverIp,
            serverPort = TokenManager.getServerPort(this).takeIf { it > 0 },
            localPort = localPort,
            expireTime = TokenManager.getExpireTime(this),
            status = TokenManager.getRecordStatus(this),
            description = TokenManager.getDescription(this),
            bandwidthLimit = TokenManager.getBandwidth(this),
            usedTraffic = TokenManager.getUsedTraffic(this),
            totalTraffic = TokenManager.getTotalTraffic(this)
        )
    }

    /** 兜底：权限已授予但前台服务未启动（如首次请求权限后），补拉起服务 */
    private fun ensureForegroundNotification() {
        // Acts only while the UI shows running, on API 33+ with permission granted, and when the
        // service is not running, such as right after the first permission grant.
        if (!isRunning) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return

        if (!FrpcForegroundService.isRunning) {
            // The record is looked up in order: loadedRecord, then the manager's current record,
            // then the cache.
            val record = loadedRecord ?: FrpcManager.getCurrentRecord() ?: restoreRecordFromCache()
            if (record != null) {
                appendLog("🔄 通知权限已就绪，重新拉起前台服务")
                startForegroundService(record)
            }
        }
    }

    /** 启动 FRPC 隧道 */
    private fun startFrpcAsync(record: PortMappingRecord) {
        // The running UI is shown at once; onFrpcStarted confirms it later, and startInFlight
        // keeps syncRunningState from undoing it in the meantime.
        setRunning(true)
        startInFlight = true
        // Re-enables the button that loadByToken disabled, so the user can stop during startup.
        binding.cardStartStop.isEnabled = true

        appendLog("🚀 正在启动 frpc 隧道...")
        // Order: start the service, arm the 15‑minute check, then maybe show the keep-alive guide.
        startForegroundService(record)
        // 启动后定期检测服务是否仍然有效
        startRecordCheck()
        maybeShowKeepAliveGuide()

        // A missing server IP or port is logged as "unknown" or 0; these values are used only in
        // the log text.
        val externalIp = record.serverIp ?: "unknown"
        val externalPort = record.serverPort ?: 0
        appendLog("✅ frpc 正在后台运行，外网访问 $externalIp:$externalPort")
        // The local mapping line is logged only when localPort is positive.
        if ((record.localPort ?: 0) > 0) {
            appendLog("📡 本地端口映射: 127.0.0.1:${record.localPort}")
        }
    }

    /** 停止 FRPC */
    internal suspend fun stopTokenFrpc() {
        appendLog("⏹ 正在停止 frpc...")
        // Cleared first, so a pending syncRunningState poll cannot keep treating the app as
        // starting.
        startInFlight = false
        binding.cardStartStop.isEnabled = false

        val stopIntent = Intent(this, FrpcForegroundService::class.java).apply {
            action = FrpcForegroundService.ACTION_STOP
        }
        // A stop action sent with startService; the UI below updates right away without waiting
        // for onFrpcExited.
        startService(stopIntent)

        loadedRecord = null
        setRunning(false)
        stopRecordCheck()

        binding.cardStartStop.isEnabled = true
        appendLog("⏹ frpc 已停止")
        Snackbar.make(binding.root, "已停止", Snackbar.LENGTH_SHORT).show()
    }

    private fun handleExternalStop() {
        // Resets the same state as stopTokenFrpc but sends no stop intent, because the
        // notification already stopped the service.
        startInFlight = false
        loadedRecord = null
        setRunning(false)
        stopRecordCheck()
        appendLog("⏹ 已在通知栏中停止")
    }

    /**
     * 检查本地缓存的端口映射记录是否已过期。
     * Token 模式下，若本地有缓存 Token 且端口映射已过期，提示用户服务已过期。
     */
    private fun checkLocalRecordExpiry() {
        // The token only acts as a presence check; an unparseable expire time gives null and no
        // hint. Example: a stored time one hour in the past shows the expired hint.
        val token = TokenManager.getToken(this) ?: return
        val expireTime = TokenManager.getExpireTime(this)
        val expireMs = PortMappingRecord.parseExpireTime(expireTime)
        if (expireMs != null && expireMs < System.currentTimeMillis()) {
            // Posted so the Snackbar shows after the view hierarchy is attached.
            binding.root.post {
                Snackbar.make(binding.root, R.string.service_expired_hint, Snackbar.LENGTH_LONG).show()
            }
        }
    }

    /**
     * 检查本地缓存的端口映射记录状态是否为 INVALID。
     * 若用户进入 App 时已知记录无效，立即提示。
     */
    private fun checkLocalRecordInvalid() {
        val token = TokenManager.getToken(this) ?: return
        // Uppercased first, so a stored "invalid" also matches.
        val status = TokenManager.getRecordStatus(this).uppercase()
        if (status == "INVALID") {
            binding.root.post {
                Snackbar.make(binding.root, R.string.home_token_invalid, Snackbar.LENGTH_LONG).show()
            }
        }
    }

    /** 将端口映射记录信息持久化到本地 */
    private fun persistRecord(record: PortMappingRecord) {
        // Saves every displayed field, androidControlEnabled included.
        TokenManager.saveRecordInfo(
            context = this,
            serverIp = record.serverIp,
            serverPort = record.serverPort,
            localPort = record.localPort,
            usedTraffic = record.usedTraffic,
            totalTraffic = record.totalTraffic,
            bandwidthLimit = record.bandwidthLimit,
            expireTime = record.expireTime,
            description = record.description,
            status = record.status,
            androidControlEnabled = record.androidControlEnabled
        )
    }

    // ==================== 服务有效性检测 ====================

    /** 启动 15 分钟定时检测，定期校验已选端口映射记录的服务权限 */
    private fun startRecordCheck() {
        // Removing before posting keeps at most one pending check, and each call restarts the full
        // 15‑minute countdown.
        checkHandler.removeCallbacks(recordCheckRunnable)
        checkHandler.postDelayed(recordCheckRunnable, checkIntervalMs)
    }

    /** 停止定时检测 */
    private fun stopRecordCheck() {
        checkHandler.removeCallbacks(recordCheckRunnable)
    }

    /** 执行一次端口映射检测：重新拉取服务端数据并校验 */
    private fun performRecordCheck() {
        // Exits when the app is not running or has no token; nothing is rescheduled, so the loop
        // ends here.
        if (!isRunning) return
        val token = TokenManager.getToken(this) ?: return

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { performRecordCheckResult(token) }
            // Checked again after the fetch, because the user may have stopped the tunnel while
            // the request was running.
            if (!isRunning) return@launch

            val invalidReason = evaluateRecord(result)

            // An invalid record ends the loop and force-stops the tunnel; a valid one schedules
            // the next check.
            if (invalidReason != null) {
                stopRecordCheck()
                appendLog("⚠️ $invalidReason")
                showRecordInvalidDialog(invalidReason)
                forceStopFrpc()
            } else {
                startRecordCheck()
            }
        }
    }

    /**
     * 根据拉取结果判断服务是否仍有效。
     * @return null 表示有效；返回值为失效原因文案。
     */
    private fun evaluateRecord(result: Result<List<PortMappingRecord>>): String? {
        // A network failure counts as still valid, so a short outage never stops a running tunnel.
        if (result.isFailure) return null

        val records = result.getOrThrow()
        // An empty list marks the token invalid and returns the "missing" reason.
        if (records.isEmpty()) {
            TokenManager.markInvalid(this@MainActivity)
            return getString(R.string.record_invalid_missing)
        }

        val fresh = records.first()
        // Uses the same check order as loadByToken; the also block saves the record only when a
        // reason is found, so a valid record is not saved here.
        return when {
            fresh.isExpired() -> getString(R.string.record_invalid_expired)
            !fresh.isActive() -> getString(R.string.record_invalid_inactive)
            fresh.androidControlEnabled != true -> getString(R.string.record_invalid_not_android)
            else -> null
        }?.also { persistRecord(fresh) }
    }

    /** 显示服务失效弹窗 */
    private fun showRecordInvalidDialog(message: String) {
        // Cannot be cancelled, so the user must press the single button to close it.
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.record_invalid_title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("知道了", null)
            .create()
        dialog.show()
        dialog.window?.setBackgroundDrawable(
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.WHITE)
                cornerRadius = 24f
            }
        )
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.BLACK)
    }

    /**
     * 后台保活引导：隧道启动时若尚未展示过，提示用户完成关键保活设置，
     * 以减少被系统清理的概率。
     */
    private fun maybeShowKeepAliveGuide() {
        // Shown at most once: markGuideShown runs on dismissal, which also happens after any
        // button press.
        if (isFinishing || isDestroyed) return
        if (KeepAliveHelper.isGuideShown(this)) return

        // The battery status only adds an "already on" note to the first item; the dialog is shown
        // either way.
        val batteryOk = KeepAliveHelper.isIgnoringBatteryOptimizations(this)
        val msg = buildString {
            append("为避免后台运行时隧道被系统清理，建议完成以下设置：\n\n")
            append("① 忽略电池优化").append(if (batteryOk) "（已开启）" else "").append("\n")
            append("② 允许自启动 / 后台运行\n\n")
            append(KeepAliveHelper.romGuideMessage()).append("\n\n")
            append("③ 若仍被系统冻结，请在「设置 → 悬浮窗保活」中开启悬浮窗。")
        }

        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.keepalive_guide_title)
            .setMessage(msg)
            .setNegativeButton(R.string.keepalive_later, null)
            .setNeutralButton(R.string.keepalive_opt_rom) { _, _ ->
                KeepAliveHelper.openBackgroundSettings(this)
            }
            .setPositiveButton(R.string.keepalive_opt_battery) { _, _ ->
                KeepAliveHelper.requestIgnoreBatteryOptimizations(this)
            }
            .create()
        dialog.setOnDismissListener { KeepAliveHelper.markGuideShown(this) }
        dialog.show()
        dialog.window?.setBackgroundDrawable(GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.WHITE)
            cornerRadius = 24f
        })
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.BLACK)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(Color.BLACK)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(Color.BLACK)
    }

    /** 服务失效时强制停止 frpc */
    private fun forceStopFrpc() {
        // Order: update the UI, cancel the timer, clear the record, then send the stop action to
        // the service.
        setRunning(false)
        stopRecordCheck()
        loadedRecord = null

        val stopIntent = Intent(this, FrpcForegroundService::class.java).apply {
            action = FrpcForegroundService.ACTION_STOP
        }
        startService(stopIntent)
        appendLog("⏹ 服务状态异常，frpc 已停止")
        Snackbar.make(binding.root, R.string.record_invalid_stopped, Snackbar.LENGTH_LONG).show()
    }

    // ==================== 版本更新 ====================

    /**
     * 检查 APP 更新。
     * @param manual true=用户手动触发（会提示已是最新/错误等结果），false=启动时静默检查
     */
    private fun checkForUpdates(manual: Boolean) {
        // A manual check is also ignored while an automatic check is still running.
        if (checkingUpdate) return
        // 非手动检查时，若用户已点击"稍候提醒"则本次启动不再弹窗
        if (!manual && updateRemindLater) return
        // Set before the coroutine starts, so a second call made right away returns early.
        checkingUpdate = true

        lifecycleScope.launch {
            // The same value is sent to the server and shown in the dialog, so the two always
            // agree.
            val currentVersion = "1.0"
            val result = withContext(Dispatchers.IO) { checkForUpdatesResult(currentVersion) }
            // Cleared before the finishing check, so the flag can never stay stuck at true.
            checkingUpdate = false
            if (isFinishing || isDestroyed) return@launch
            handleUpdateResult(result, manual, currentVersion)
        }
    }

    private fun handleUpdateResult(result: Result<UpdateInfo>, manual: Boolean, currentVersion: String) {
        // Failures are shown to the user only for manual checks; automatic checks fail silently.
        if (result.isFailure) {
            if (manual) {
                val msg = result.exceptionOrNull()?.message ?: "未知错误"
                Snackbar.make(binding.root, getString(R.string.update_check_failed, msg), Snackbar.LENGTH_LONG).show()
            }
            return
        }

        val info = result.getOrThrow()
        // Needs both the flag and a non-blank version. Example: upgradeAvailable true with
        // latestVersion "" is handled as up to date, so only a manual check shows the
        // latest-version message.
        if (info.upgradeAvailable && !info.latestVersion.isNullOrBlank()) {
            showUpdateDialog(currentVersion, info.latestVersion, info.releaseNotes)
        } else if (manual) {
            Snackbar.make(binding.root, getString(R.string.update_latest, currentVersion), Snackbar.LENGTH_SHORT).show()
        }
    }

    private fun showUpdateDialog(currentVersion: String, latestVersion: String, releaseNotes: String?) {
        // Blank or whitespace-only notes are replaced by a default string.
        val notes = releaseNotes?.trim()?.takeIf { it.isNotEmpty() } ?: getString(R.string.update_no_notes)
        val message = getString(R.string.update_msg, currentVersion, latestVersion, notes)

        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.update_title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.update_now) { _, _ ->
                val downloadUrl = "${CloudApiService.getServerUrl()}/download/file/example-frpc-android-${latestVersion}.apk"
                // The download address is built from the server URL and the latest version, then
                // opened in the browser.
                appendLog("📥 打开下载链接: $downloadUrl")
                openUrl(downloadUrl)
            }
            .setNegativeButton(R.string.update_later) { _, _ ->
                // 稍候提醒：本次运行期间不再自动弹出
                updateRemindLater = true
            }
            .create()
        dialog.show()
        dialog.window?.setBackgroundDrawable(
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.WHITE)
                cornerRadius = 24f
            }
        )
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.BLACK)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(Color.BLACK)
    }

    /** 跳转系统应用详情页 */
    private fun openSystemSettings() {
        // Opens the system details page for this package, where notifications can be turned on
        // again.
        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:$packageName")
        }
        startActivity(intent)
    }


    // ==================== 关于 ====================

    private fun showAboutDialog() {
        // The neutral button starts a manual update check, which reports every outcome.
        val dialog = MaterialAlertDialogBuilder(this, R.style.CustomAlertDialogTheme)
            .setTitle(R.string.list_about)
            .setMessage("示例FRP客户端 v1.0\n\nFRPC 内网穿透安卓客户端，用于远程访问内网服务。")
            .setPositiveButton("确定", null)
            .setNeutralButton(R.string.update_check) { _, _ -> checkForUpdates(manual = true) }
            .create()
        dialog.show()
        dialog.window?.setBackgroundDrawable(
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.WHITE)
                cornerRadius = 24f
            }
        )
        // 设置按钮文字颜色为黑色
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.BLACK)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(Color.BLACK)
    }

    // ==================== 底栏操作 ====================

    private fun openUrl(url: String) {
        // Any launch failure, such as no app to handle the intent, is logged and shown as a
        // Snackbar instead of crashing.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            appendLog("❌ 无法打开浏览器: ${e.message}")
            Snackbar.make(binding.root, "无法打开链接", Snackbar.LENGTH_SHORT).show()
        }
    }

    /** 购买服务链接：根据 API 环境切换（UAT → uat 站点，生产 → 官网） */
    private fun getBuyServiceUrl(): String {
        // The address is chosen by a substring match on the server URL; any other server gets the
        // production address.
        return if (CloudApiService.getServerUrl().contains("frp-uat")) {
            "https://shop-test.example"
        } else {
            "https://shop.example"
        }
    }

    private fun contactService() {
        try {
            // ACTION_SENDTO with a mailto URI opens only mail apps, and the subject is filled in
            // from the app name.
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:support@mail.example")
                putExtra(Intent.EXTRA_SUBJECT, "${getString(R.string.app_name)} - 客户咨询")
            }
            startActivity(intent)
        } catch (e: Exception) {
            // With no mail app, the Snackbar shows the support address instead.
            appendLog("❌ 未找到邮件应用: ${e.message}")
            Snackbar.make(binding.root, "未找到邮件应用，客服邮箱: support@mail.example", Snackbar.LENGTH_LONG).show()
        }
    }

    // ==================== 内部辅助 ====================

    /**
     * 启动前台服务。
     * Service 通过 extra_record_json 自行恢复 PortMappingRecord。
     * startForegroundService 立即返回，不阻塞 UI 线程。
     */
    private fun startForegroundService(record: PortMappingRecord) {
        // The service reads the record back from this JSON extra, so every field must survive Gson
        // serialization.
        val intent = Intent(this, FrpcForegroundService::class.java).apply {
            action = FrpcForegroundService.ACTION_START
            putExtra(FrpcForegroundService.EXTRA_RECORD_JSON, Gson().toJson(record))
        }
        // API 26+ needs startForegroundService for a service started from here, and the service
        // must then promote itself to the foreground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    /** 统一日志入口（写入文件日志） */
    private fun appendLog(message: String) {
        // Log messages go only to the file log; nothing is shown on screen.
        FileLogger.i("MainActivity", message)
    }
}
