/*
 * Posts one token to the server and returns the port-mapping records from the reply, wrapped in a
 * Result. The base address is a single mutable field. setServerUrl normalises it, and
 * UpdateChecker also reads it, so it should be set before either service makes a call. loadByToken
 * runs the request synchronously. It then checks the HTTP status, an empty body and the reply's
 * own success flag in that order, and each check gives a failure with its own message.
 */
package com.prisafen.frpc.service

import com.google.gson.Gson
import com.prisafen.frpc.FileLogger
import com.prisafen.frpc.model.PortMappingRecord
import com.prisafen.frpc.model.PortMappingResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * 与服务端通信的最小客户端。
 * 当前只实现按 Token 拉取“端口映射”配置。
 */
object CloudApiService {

    private const val TAG = "CloudApiService"

    // 默认服务器地址，可通过 setServerUrl 覆盖
    private var serverUrl: String = "https://frp.example"

    private val gson = Gson()
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .build()

    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    fun getServerUrl(): String = serverUrl
    fun setServerUrl(url: String) {
        // Trailing slashes are removed, so "base/" and "base//" both become "base", and joining
        // with "/api/..." leaves a single slash.
        serverUrl = url.trimEnd('/')
    }

    /**
     * 使用 Token 从云端加载端口映射配置。
     * 返回 Result：
     * - 成功时 data 为 List<PortMappingRecord>
     * - 失败时为 Exception，携带错误消息
     */
    fun loadByToken(token: String): Result<List<PortMappingRecord>> {
        // A blank token fails at once, without any request.
        if (token.isBlank()) return Result.failure(IllegalArgumentException("token 不能为空"))
        return try {
            val url = "$serverUrl/api/app/port-mapping/load-by-tokens"
            FileLogger.d(TAG, "调用云端API: $url")

            // The server expects a JSON list under "tokens", and only the one trimmed token is
            // sent.
            val payload = mapOf("tokens" to listOf(token.trim()))
            val json = gson.toJson(payload)
            val body: RequestBody = json.toRequestBody(JSON_MEDIA)

            val request = Request.Builder()
                .url(url)
                .post(body)
                .build()

            // execute blocks the calling thread until the reply arrives or an 8-second timeout
            // throws.
            val resp = client.newCall(request).execute()
            // The body is read before the status check, so error replies can be logged too.
            val raw = resp.body?.string()
            if (!resp.isSuccessful) {
                FileLogger.e(TAG, "HTTP ${resp.code}: $raw")
                return Result.failure(Exception("服务器错误: HTTP ${resp.code}"))
            }

            if (raw.isNullOrBlank()) return Result.failure(Exception("响应体为空"))
            FileLogger.d(TAG, "API响应: $raw")
            val parsed = gson.fromJson(raw, PortMappingResponse::class.java)

            // A reply that omits success reads as false through the data-class default, so it is
            // treated as an error.
            if (!parsed.success) {
                val errMsg = parsed.message ?: "未知错误"
                FileLogger.e(TAG, "API调用失败: $errMsg")
                return Result.failure(Exception(errMsg))
            }

            // A successful reply without data counts as an empty list, not a failure.
            val list = parsed.data ?: emptyList()
            FileLogger.i(TAG, "成功加载 ${list.size} 条端口映射记录")
            Result.success(list)
        } catch (e: Exception) {
            FileLogger.e(TAG, "调用云端API异常", e)
            Result.failure(Exception("网络请求失败: ${e.localizedMessage}"))
        }
    }
}
