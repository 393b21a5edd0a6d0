/*
 * Lets the user view, enter, refresh, copy and clear the one service token kept by TokenManager,
 * and shows the record details cached with it. Entering a token goes from the input dialog to
 * validateTokenAndSave, which fetches records from CloudApiService on the IO dispatcher and stores
 * the token only if the first record passes its checks. Refresh reuses the stored token through
 * loadRecordByToken. All state lives in TokenManager. Every path that changes it re-reads that
 * state with refreshTokenDisplay and sets RESULT_TOKEN_CHANGED, so the screen that launched this
 * one can tell it should reload.
 */
package com.prisafen.frpc

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.prisafen.frpc.databinding.ActivityConfigBinding
import com.prisafen.frpc.model.PortMappingRecord
import com.prisafen.frpc.service.CloudApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConfigActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener is attached; every UI method below relies on it
     * being set.
     */
    private lateinit var binding: ActivityConfigBinding

    companion object {
        /**
         * Passed to setResult as a custom result code, so the caller sees 1001 rather than
         * RESULT_OK (-1) whenever stored token data may have changed.
         */
        const val RESULT_TOKEN_CHANGED = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityConfigBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.config_title)

        binding.btnSetToken.setOnClickListener { showTokenInputDialog() }
        binding.btnCopy.setOnClickListener { copyTokenToClipboard() }
        binding.btnClearIcon.setOnClickListener { showClearConfirmDialog() }
        binding.btnRefresh.setOnClickListener { doRefresh() }

        // Fills the screen from data TokenManager has already stored; no network call happens on
        // open.
        refreshTokenDisplay()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun refreshTokenDisplay() {
        val token = TokenManager.getToken(this)
        // A null token selects the empty layout; any non-null token shows the info card, even if
        // it was later marked invalid.
        val hasToken = token != null

        // 无 Token 页面 / Token 信息卡片切换
        binding.layoutTokenEmpty.visibility = if (hasToken) View.GONE else View.VISIBLE
        binding.cardTokenInfo.visibility = if (hasToken) View.VISIBLE else View.GONE

        if (token != null) {
            binding.tvTokenValue.text = TokenManager.maskToken(token)

            val used = TokenManager.getUsedTraffic(this)
            val total = TokenManager.getTotalTraffic(this)
            val bw = TokenManager.getBandwidth(this)
            val exp = TokenManager.getExpireTime(this)
            val desc = TokenManager.getDescription(this)
            val status = TokenManager.getRecordStatus(this)

            // 流量显示：已用/总量
            val usedStr = formatBytes(used)
            // A total of zero or below means no limit, so a record with 0 total shows "used /
            // 无限制".
            val totalStr = if (total > 0) formatBytes(total) else "无限制"
            binding.tvInfoTraffic.text = "$usedStr / $totalStr"

            // 带宽
            val bwStr = if (bw.isBlank()) "-" else bw
            // A plain number gets the unit appended: "100" becomes "100 Mbps", while "100Mbps" and
            // the blank placeholder "-" are shown unchanged.
            binding.tvInfoBandwidth.text = if (bwStr.contains("Mbps") || bwStr == "-") bwStr else "$bwStr Mbps"

            // 到期时间（精简显示）
            binding.tvInfoExpire.text = formatExpireTime(exp)

            // Token 描述
            if (desc.isNotBlank()) {
                binding.tvTokenDesc.text = desc
                binding.tvTokenDesc.visibility = View.VISIBLE
            } else {
                binding.tvTokenDesc.visibility = View.GONE
            }

            // 状态徽章
            updateStatusDisplay(status, exp, TokenManager.getAndroidControlEnabled(this))
        }
    }

    /**
     * 根据记录状态、到期时间和 androidControlEnabled 更新状态文字和颜色。
     * - INVALID 或未知状态: 无效
     * - 已过期或 EXPIRED: 已过期
     * - INACTIVE: 已停用
     * - ACTIVE 且 androidControlEnabled=false: 暂无服务
     * - ACTIVE 且 androidControlEnabled=true: 可使用
     */
    private fun updateStatusDisplay(status: String, expireTime: String, androidControlEnabled: Boolean) {
        // Uppercasing makes the match case-insensitive, so "active" is treated as "ACTIVE".
        val s = status.uppercase()
        val parsed = PortMappingRecord.parseExpireTime(expireTime)
        // An expire time that cannot be parsed (null) counts as not expired, so blank or malformed
        // values never produce the expired badge.
        val isExpired = parsed != null && parsed < System.currentTimeMillis()

        // Branch order sets priority. INVALID wins over expiry, and expiry wins over INACTIVE and
        // ACTIVE. An unknown status such as "PENDING" falls to the invalid text.
        val (text, colorRes) = when {
            s == "INVALID" -> getString(R.string.config_status_invalid) to R.color.status_not_ready
            isExpired || s == "EXPIRED" -> getString(R.string.config_status_expired) to R.color.status_not_ready
            s == "INACTIVE" -> getString(R.string.config_status_inactive) to R.color.status_not_ready
            s == "ACTIVE" && !androidControlEnabled -> getString(R.string.config_status_no_android) to R.color.status_not_ready
            s == "ACTIVE" -> getString(R.string.config_status_ready) to R.color.status_ready
            else -> getString(R.string.config_status_invalid) to R.color.status_not_ready
        }
        binding.tvStatusIndicator.text = text
        binding.tvStatusIndicator.setTextColor(ContextCompat.getColor(this, colorRes))
    }

    private fun showTokenInputDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_token_input, null)
        val etToken = dialogView.findViewById<EditText>(R.id.editToken)

        // 如果已有 Token，预填充
        val existing = TokenManager.getToken(this)
        if (existing != null) {
            etToken.setText(existing)
            // Places the cursor after the pre-filled text instead of at position 0.
            etToken.setSelection(existing.length)
        }

        // 通过反射把光标 Drawable 设置为 cursor_gray，失败时忽略
        try {
            // Uses reflection to swap the cursor drawable. The private Editor field is replaced
            // with a two-element array holding the gray drawable. Any exception, such as a missing
            // field or denied access, is swallowed, so the dialog still opens with the default
            // cursor.
            val cursorDrawable = ContextCompat.getDrawable(this, R.drawable.cursor_gray)

            // 获取 TextView 中的私有属性 mEditor
            val editorField = TextView::class.java.getDeclaredField("mEditor")
            editorField.isAccessible = true
            val editor = editorField.get(etToken)

            // 获取 Editor 中的光标Drawable字段
            val cursorDrawableField = Class.forName("android.widget.Editor").getDeclaredField("mCursorDrawable")
            cursorDrawableField.isAccessible = true

            val cursorDrawableArray = arrayOf(cursorDrawable, cursorDrawable)
            cursorDrawableField.set(editor, cursorDrawableArray)

        } catch (e: Exception) {
            // 系统不支持该字段时静默忽略
        }

        val dialog = MaterialAlertDialogBuilder(this, R.style.CustomAlertDialogTheme)
            .setTitle(R.string.config_set_token)
            .setView(dialogView)
            .setPositiveButton("确认", null)
            .setNegativeButton("取消", null)
            .create()
        // 设置点击外部和返回键不能取消，只能点击确认/取消按钮
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)

        // getButton returns null until the dialog is shown, so the button styling and the listener
        // override below must come after this call.
        dialog.show()

        // 设置白色圆角背景
        dialog.window?.setBackgroundDrawable(GradientDrawable().apply {
            setShape(GradientDrawable.RECTANGLE)
            setColor(Color.WHITE)
            cornerRadius = 24f
        })

        // 设置按钮颜色为黑色
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(Color.BLACK)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(Color.BLACK)

        // 拦截确认按钮，输入为空时不关闭对话框，否则调用后端验证 + 保存
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
            // Input is trimmed, so surrounding spaces are removed both before the blank check and
            // in the saved token.
            val inputToken = etToken.text?.toString()?.trim()
            if (inputToken.isNullOrBlank()) {
                Toast.makeText(this, R.string.config_empty_error, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The dialog closes before loading starts. Later failures are reported only by toast,
            // and the dialog is not reopened.
            dialog.dismiss()
            // lifecycleScope runs on the main thread and is cancelled when the activity is
            // destroyed, so a load still in flight is dropped silently.
            lifecycleScope.launch {
                validateTokenAndSave(inputToken)
            }
        }
    }

    /**
     * 用 Token 加载记录信息。
     * 成功返回 true；失败返回 false（无记录时 markInvalid，均会刷新 UI）。
     * 调用方自行决定后续操作。
     */
    private suspend fun loadRecordByToken(token: String): Boolean {
        // Used by refresh for an already stored token. A network failure keeps the cached data and
        // only redraws it. An empty record list marks the token invalid. Only the first record is
        // used.
        Toast.makeText(this, "正在加载服务信息…", Toast.LENGTH_SHORT).show()

        // The network call runs on IO; execution then resumes on main, where the views below are
        // touched.
        val result = withContext(Dispatchers.IO) {
            CloudApiService.loadByToken(token)
        }

        if (result.isFailure) {
            refreshTokenDisplay()
            // The result is set even on failure, so the caller reloads whatever TokenManager now
            // holds.
            setResult(RESULT_TOKEN_CHANGED)
            return false
        }

        val records = result.getOrThrow()
        if (records.isEmpty()) {
            TokenManager.markInvalid(this)
            refreshTokenDisplay()
            setResult(RESULT_TOKEN_CHANGED)
            return false
        }

        val record = records.first()

        // 将新字段写入 TokenManager
        TokenManager.saveRecordInfo(
            this,
            record.serverIp,
            record.serverPort,
            record.localPort,
            record.usedTraffic,
            record.totalTraffic,
            record.bandwidthLimit,
            record.expireTime,
            record.description,
            record.status,
            record.androidControlEnabled
        )

        refreshTokenDisplay()
        setResult(RESULT_TOKEN_CHANGED)
        return true
    }

    /**
     * Unlike loadRecordByToken, this path never changes stored data on failure. A rejected token
     * leaves any previous token and its display exactly as they were, and the only feedback is a
     * toast or dialog.
     */
    private suspend fun validateTokenAndSave(token: String) {
        Toast.makeText(this, "正在加载服务信息…", Toast.LENGTH_SHORT).show()

        val result = withContext(Dispatchers.IO) {
            CloudApiService.loadByToken(token)
        }

        if (result.isFailure) {
            val msg = result.exceptionOrNull()?.message ?: "未知错误"
            Toast.makeText(this, "加载失败: $msg", Toast.LENGTH_SHORT).show()
            return
        }

        val records = result.getOrThrow()
        if (records.isEmpty()) {
            Toast.makeText(this, "该Token没有对应的端口映射", Toast.LENGTH_SHORT).show()
            return
        }

        val record = records.first()

        // 检查 androidControlEnabled 字段
        if (record.androidControlEnabled != true) {
            showAndroidControlRequiredDialog()
            return
        }

        // 保存 Token 和记录信息
        TokenManager.saveToken(this, token)
        TokenManager.saveRecordInfo(
            this,
            record.serverIp,
            record.serverPort,
            record.localPort,
            record.usedTraffic,
            record.totalTraffic,
            record.bandwidthLimit,
            record.expireTime,
            record.description,
            record.status,
            record.androidControlEnabled
        )

        refreshTokenDisplay()
        setResult(RESULT_TOKEN_CHANGED)
    }

    /**
     * 弹出 AlertDialog 提示用户该服务不能用于控制手机，
     * 需要前往官网个人中心打开"Android设备控制"选项。
     */
    private fun showAndroidControlRequiredDialog() {
        // Informational only; the single button simply closes the dialog, and no token is stored.
        val dialog = MaterialAlertDialogBuilder(this, R.style.CustomAlertDialogTheme)
            .setTitle("无法使用该服务")
            .setMessage("该服务Token不能用于控制本设备，请到官网的个人中心中打开该记录的\"Android设备控制\"选项")
            .setPositiveButton("确定", null)
            .create()

        dialog.show()

        // 设置白色圆角背景（与 TokenInputDialog 一致）
        dialog.window?.setBackgroundDrawable(GradientDrawable().apply {
            setShape(GradientDrawable.RECTANGLE)
            setColor(Color.WHITE)
            cornerRadius = 24f
        })

        // 设置按钮颜色为黑色
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(Color.BLACK)
    }

    private fun copyTokenToClipboard() {
        // Nothing is copied when no token exists. Otherwise the full unmasked token goes to the
        // clipboard, not the masked text shown on screen.
        val token = TokenManager.getToken(this) ?: return
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("FRPC Token", token))
        Toast.makeText(this, R.string.config_copied, Toast.LENGTH_SHORT).show()
    }

    private fun doRefresh() {
        val token = TokenManager.getToken(this)
        if (token == null) {
            // Refreshing needs a stored token, so the user is asked to set one first.
            Toast.makeText(this, "请先设置 Token", Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            val ok = loadRecordByToken(token)
            // Only success shows "已刷新". On failure the user sees just the loading toast and the
            // redrawn card.
            if (ok) {
                Toast.makeText(this@ConfigActivity, "已刷新", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showClearConfirmDialog() {
        val dialog = MaterialAlertDialogBuilder(this, R.style.CustomAlertDialogTheme)
            .setTitle(R.string.config_clear_confirm)
            .setPositiveButton("确认") { _, _ ->
                TokenManager.clearAll(this)
                refreshTokenDisplay()
                setResult(RESULT_TOKEN_CHANGED)
                Toast.makeText(this, R.string.config_token_cleared, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .create()

        dialog.show()

        // 设置白色圆角背景
        dialog.window?.setBackgroundDrawable(GradientDrawable().apply {
            setShape(GradientDrawable.RECTANGLE)
            setColor(Color.WHITE)
            cornerRadius = 24f
        })

        // 设置按钮颜色为黑色
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(Color.BLACK)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(Color.BLACK)
    }

    // ==================== 工具方法 ====================

    /**
     * 将字节数格式化为可读字符串。
     * 示例: 1024 → "1.0 KB", 1572864 → "1.5 MB"
     */
    private fun formatBytes(bytes: Long): String {
        // Thresholds use powers of 1024. For example, 1536 bytes gives 1.5 KB and 500 gives "500
        // B". GB keeps two decimals while KB and MB keep one. The decimal separator follows the
        // default locale of String.format.
        return when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
            bytes < 1024 * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
            else -> "%.2f GB".format(bytes / (1024.0 * 1024.0 * 1024.0))
        }
    }

    /**
     * 格式化到期时间用于精简显示。
     * 长度不少于 16 时只保留前 16 个字符（精确到分钟）。
     * 输入空字符串 → "永久"
     */
    private fun formatExpireTime(raw: String): String {
        // isBlank means whitespace-only input also shows as permanent.
        if (raw.isBlank()) return "永久"
        // A value of 16 or more characters is cut to its first 16, so a 19-character timestamp
        // loses its last three. Shorter values are shown as they are.
        return if (raw.length >= 16) raw.substring(0, 16) else raw
    }
}
