/*
 * Writes every log entry both to android.util.Log and, once init has picked the file, as a
 * timestamped line with level and tag to frpc.log in the app's files dir.
 */
package com.prisafen.frpc

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 文件日志：同时输出到 Logcat 与应用私有目录下的日志文件。
 */
object FileLogger {

    private const val LOG_FILE_NAME = "frpc.log"

    @Volatile
    private var logFile: File? = null

    /** 选定日志文件；应用私有目录不变，重复调用结果相同 */
    fun init(context: Context) {
        logFile = File(context.applicationContext.filesDir, LOG_FILE_NAME)
    }

    fun d(tag: String, msg: String) = write(Log.DEBUG, "D", tag, msg, null)

    fun i(tag: String, msg: String) = write(Log.INFO, "I", tag, msg, null)

    fun w(tag: String, msg: String) = write(Log.WARN, "W", tag, msg, null)

    fun e(tag: String, msg: String, throwable: Throwable? = null) = write(Log.ERROR, "E", tag, msg, throwable)

    @Synchronized
    private fun write(priority: Int, level: String, tag: String, msg: String, throwable: Throwable?) {
        val text = if (throwable != null) "$msg\n${Log.getStackTraceString(throwable)}" else msg
        Log.println(priority, tag, text)
        val file = logFile ?: return
        try {
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())
            file.appendText("$time $level/$tag: $text\n")
        } catch (_: Exception) {
            // 日志文件不可写时只保留 Logcat 输出
        }
    }
}
