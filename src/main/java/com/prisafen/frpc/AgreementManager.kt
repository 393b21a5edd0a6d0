/*
 * Fetches the user agreement and privacy policy from the server, caches the last good copy, and
 * keeps the version the user accepted. The base address comes from CloudApiService, so
 * setServerUrl there redirects this call too. fetchAgreements rejects a bad HTTP status, an empty
 * body and a false success flag in turn, each with its own message, like UpdateChecker.
 */
package com.prisafen.frpc

import android.content.Context
import com.google.gson.Gson
import com.prisafen.frpc.model.AgreementData
import com.prisafen.frpc.model.AgreementResponse
import com.prisafen.frpc.service.CloudApiService
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * 用户协议与隐私政策：拉取、缓存、已接受版本管理。
 */
object AgreementManager {

    private const val TAG = "AgreementManager"
    private const val PREFS_NAME = "frpc_agreement"
    private const val KEY_ACCEPTED_VERSION = "accepted_version"
    private const val KEY_CACHED_AGREEMENTS = "cached_agreements"

    private val gson = Gson()
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** 同步拉取协议内容，成功时写入本地缓存 */
    fun fetchAgreements(context: Context): Result<AgreementData> {
        return try {
            val url = "${CloudApiService.getServerUrl()}/api/app/agreements"
            FileLogger.d(TAG, "拉取协议: $url")
            val resp = client.newCall(Request.Builder().url(url).get().build()).execute()
            val raw = resp.body?.string()
            if (!resp.isSuccessful) {
                FileLogger.e(TAG, "HTTP ${resp.code}: $raw")
                return Result.failure(Exception("服务器错误: HTTP ${resp.code}"))
            }
            if (raw.isNullOrBlank()) return Result.failure(Exception("响应体为空"))
            val parsed = gson.fromJson(raw, AgreementResponse::class.java)
            val data = parsed.data
            if (!parsed.success || data == null) {
                val errMsg = parsed.message ?: "协议获取失败"
                FileLogger.e(TAG, "协议获取失败: $errMsg")
                return Result.failure(Exception(errMsg))
            }
            prefs(context).edit().putString(KEY_CACHED_AGREEMENTS, gson.toJson(data)).apply()
            Result.success(data)
        } catch (e: Exception) {
            FileLogger.e(TAG, "协议获取异常", e)
            Result.failure(Exception("网络请求失败: ${e.localizedMessage}"))
        }
    }

    fun getCachedAgreements(context: Context): AgreementData? {
        val json = prefs(context).getString(KEY_CACHED_AGREEMENTS, null) ?: return null
        return try {
            gson.fromJson(json, AgreementData::class.java)
        } catch (e: Exception) {
            null
        }
    }

    fun getAcceptedVersion(context: Context): String? = prefs(context).getString(KEY_ACCEPTED_VERSION, null)

    fun setAcceptedVersion(context: Context, version: String) {
        prefs(context).edit().putString(KEY_ACCEPTED_VERSION, version).apply()
    }

    /** 逐段按数字比较版本号："1.10" > "1.9"，"1.0" == "1.0.0"；a 较新时返回正数 */
    fun compareVersion(a: String, b: String): Int {
        val pa = a.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val pb = b.split('.').map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val diff = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }
}
