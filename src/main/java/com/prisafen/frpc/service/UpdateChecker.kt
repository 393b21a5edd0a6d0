/*
 * Asks the server whether a newer client version exists and returns the parsed reply in a Result.
 * The base address comes from CloudApiService, so calling setServerUrl there redirects these
 * checks too. checkForUpdates makes a blocking GET. It then rejects a bad HTTP status, an empty
 * body, unparseable JSON and a false success flag in turn, each with its own message.
 */
package com.prisafen.frpc.service

import com.google.gson.Gson
import com.prisafen.frpc.FileLogger
import com.prisafen.frpc.model.UpdateInfo
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * 更新检查服务,负责从服务器获取版本信息
 */
object UpdateChecker {

    private const val TAG = "UpdateChecker"
    private const val CLIENT_TYPE = "FRPC_ANDROID"

    private val gson = Gson()
    /**
     * A separate client with 12-second limits, longer than the 8 seconds of the port-mapping
     * client.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .build()

    /**
     * 检查应用更新
     * @param clientVersion 当前客户端版本
     * @return Result<UpdateInfo> 成功时包含UpdateInfo对象,失败时包含异常
     */
    fun checkForUpdates(clientVersion: String): Result<UpdateInfo> {
        return try {
            // clientVersion is placed into the query string exactly as given.
            val url = "${CloudApiService.getServerUrl()}/api/app/version/check?clientType=$CLIENT_TYPE&clientVersion=$clientVersion"
            FileLogger.d(TAG, "检查更新: $url")

            val request = Request.Builder().url(url).get().build()
            val resp = client.newCall(request).execute()
            // The body is read before the status check, so failed replies can be logged with their
            // content.
            val raw = resp.body?.string()

            if (!resp.isSuccessful) {
                FileLogger.e(TAG, "HTTP ${resp.code}: $raw")
                return Result.failure(Exception("服务器错误: HTTP ${resp.code}"))
            }

            if (raw.isNullOrBlank()) {
                FileLogger.e(TAG, "响应体为空")
                return Result.failure(Exception("响应体为空"))
            }

            FileLogger.d(TAG, "版本检查响应: $raw")

            // This inner catch reports a parse error as such, rather than letting the outer catch
            // call it a network failure.
            val parsed = try {
                gson.fromJson(raw, UpdateInfo::class.java)
            } catch (e: Exception) {
                FileLogger.e(TAG, "JSON解析失败", e)
                return Result.failure(Exception("JSON解析失败: ${e.message}"))
            }

            if (!parsed.success) {
                val errMsg = parsed.message ?: "版本检查失败"
                FileLogger.e(TAG, "版本检查业务错误: $errMsg")
                return Result.failure(Exception(errMsg))
            }

            // Success only means the check worked; callers must still read upgradeAvailable to
            // know whether an update exists.
            FileLogger.i(TAG, "版本检查完成: upgradeAvailable=${parsed.upgradeAvailable}, latest=${parsed.latestVersion}")
            Result.success(parsed)
        } catch (e: Exception) {
            FileLogger.e(TAG, "版本检查异常", e)
            Result.failure(Exception("网络请求失败: ${e.localizedMessage}"))
        }
    }
}
