/*
 * Background keep-alive helpers: the one-time guide flag, battery-optimisation status and
 * request, the manufacturer's auto-start page (falling back to the app details page), the
 * floating-window switch and the overlay permission check.
 */
package com.prisafen.frpc

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * 后台保活辅助：电池优化、厂商自启动设置、悬浮窗开关。
 */
object KeepAliveHelper {

    private const val TAG = "KeepAliveHelper"
    private const val PREFS_NAME = "frpc_keepalive"
    private const val KEY_GUIDE_SHOWN = "guide_shown"
    private const val KEY_FLOATING_WINDOW = "floating_window_enabled"

    /** 厂商 → 自启动/后台管理页 与 设置建议 */
    private class Rom(val brands: List<String>, val component: ComponentName, val guide: String)

    private val roms = listOf(
        Rom(listOf("xiaomi", "redmi"),
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            "小米/红米：安全中心 → 应用管理 → 权限 → 自启动，开启本应用；省电策略设为「无限制」。"),
        Rom(listOf("huawei", "honor"),
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            "华为/荣耀：手机管家 → 应用启动管理，关闭本应用的「自动管理」并允许后台活动。"),
        Rom(listOf("oppo", "realme", "oneplus"),
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            "OPPO/realme/一加：设置 → 电池 → 应用耗电管理，允许本应用后台运行与自启动。"),
        Rom(listOf("vivo", "iqoo"),
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            "vivo/iQOO：i管家 → 应用管理 → 权限管理 → 自启动，开启本应用；后台耗电管理设为允许。")
    )

    private fun currentRom(): Rom? {
        val brand = Build.MANUFACTURER.lowercase()
        return roms.firstOrNull { rom -> rom.brands.any { brand.contains(it) } }
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isGuideShown(context: Context): Boolean = prefs(context).getBoolean(KEY_GUIDE_SHOWN, false)

    fun markGuideShown(context: Context) {
        prefs(context).edit().putBoolean(KEY_GUIDE_SHOWN, true).apply()
    }

    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** 请求系统将本应用加入电池优化白名单 */
    @SuppressLint("BatteryLife")
    fun requestIgnoreBatteryOptimizations(activity: Activity) {
        try {
            activity.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${activity.packageName}"))
            )
        } catch (e: Exception) {
            FileLogger.w(TAG, "无法打开电池优化设置: ${e.message}")
        }
    }

    /** 打开厂商自启动/后台管理页，找不到时退回应用详情页 */
    fun openBackgroundSettings(activity: Activity) {
        val romIntent = currentRom()?.let { Intent().setComponent(it.component) }
        val intent = if (romIntent?.resolveActivity(activity.packageManager) != null) {
            romIntent
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}"))
        }
        try {
            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            FileLogger.w(TAG, "无法打开后台设置: ${e.message}")
        }
    }

    fun romGuideMessage(): String =
        currentRom()?.guide ?: "请在系统设置中允许本应用自启动、后台运行，并关闭其电池优化。"

    fun isFloatingWindowEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_FLOATING_WINDOW, false)

    fun setFloatingWindowEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_FLOATING_WINDOW, enabled).apply()
    }

    fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)
}
