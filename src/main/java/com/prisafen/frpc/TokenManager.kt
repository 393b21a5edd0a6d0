/*
 * Keeps the one service token and the port-mapping record info cached with it in
 * SharedPreferences. Getters give "" / 0 / false when nothing is stored.
 */
package com.prisafen.frpc

import android.content.Context
import android.content.SharedPreferences

/**
 * Token 与其端口映射记录信息的本地存储。
 */
object TokenManager {

    private const val PREFS_NAME = "frpc_token"
    private const val KEY_TOKEN = "token"
    private const val KEY_SERVER_IP = "server_ip"
    private const val KEY_SERVER_PORT = "server_port"
    private const val KEY_LOCAL_PORT = "local_port"
    private const val KEY_USED_TRAFFIC = "used_traffic"
    private const val KEY_TOTAL_TRAFFIC = "total_traffic"
    private const val KEY_BANDWIDTH = "bandwidth_limit"
    private const val KEY_EXPIRE_TIME = "expire_time"
    private const val KEY_DESCRIPTION = "description"
    private const val KEY_STATUS = "status"
    private const val KEY_ANDROID_CONTROL = "android_control_enabled"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getToken(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    fun saveToken(context: Context, token: String) {
        prefs(context).edit().putString(KEY_TOKEN, token).apply()
    }

    fun isConfigured(context: Context): Boolean = getToken(context) != null

    /** 清除 Token 及其记录信息 */
    fun clearAll(context: Context) {
        prefs(context).edit().clear().apply()
    }

    /** 服务端已无该 Token 的记录：本地状态标记为 INVALID */
    fun markInvalid(context: Context) {
        prefs(context).edit().putString(KEY_STATUS, "INVALID").apply()
    }

    /** 只显示首尾，中间以星号隐藏 */
    fun maskToken(token: String): String {
        val keep = if (token.length > 8) 4 else 1
        return token.take(keep) + "****" + token.takeLast(keep)
    }

    fun saveRecordInfo(
        context: Context,
        serverIp: String?,
        serverPort: Int?,
        localPort: Int?,
        usedTraffic: Long?,
        totalTraffic: Long?,
        bandwidthLimit: String?,
        expireTime: String?,
        description: String?,
        status: String?,
        androidControlEnabled: Boolean?
    ) {
        prefs(context).edit()
            .putString(KEY_SERVER_IP, serverIp ?: "")
            .putInt(KEY_SERVER_PORT, serverPort ?: 0)
            .putInt(KEY_LOCAL_PORT, localPort ?: 0)
            .putLong(KEY_USED_TRAFFIC, usedTraffic ?: 0L)
            .putLong(KEY_TOTAL_TRAFFIC, totalTraffic ?: 0L)
            .putString(KEY_BANDWIDTH, bandwidthLimit ?: "")
            .putString(KEY_EXPIRE_TIME, expireTime ?: "")
            .putString(KEY_DESCRIPTION, description ?: "")
            .putString(KEY_STATUS, status ?: "")
            .putBoolean(KEY_ANDROID_CONTROL, androidControlEnabled ?: false)
            .apply()
    }

    fun getServerIp(context: Context): String = prefs(context).getString(KEY_SERVER_IP, "") ?: ""

    fun getServerPort(context: Context): Int = prefs(context).getInt(KEY_SERVER_PORT, 0)

    fun getLocalPort(context: Context): Int = prefs(context).getInt(KEY_LOCAL_PORT, 0)

    fun getUsedTraffic(context: Context): Long = prefs(context).getLong(KEY_USED_TRAFFIC, 0L)

    fun getTotalTraffic(context: Context): Long = prefs(context).getLong(KEY_TOTAL_TRAFFIC, 0L)

    fun getBandwidth(context: Context): String = prefs(context).getString(KEY_BANDWIDTH, "") ?: ""

    fun getExpireTime(context: Context): String = prefs(context).getString(KEY_EXPIRE_TIME, "") ?: ""

    fun getDescription(context: Context): String = prefs(context).getString(KEY_DESCRIPTION, "") ?: ""

    fun getRecordStatus(context: Context): String = prefs(context).getString(KEY_STATUS, "") ?: ""

    fun getAndroidControlEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ANDROID_CONTROL, false)
}
