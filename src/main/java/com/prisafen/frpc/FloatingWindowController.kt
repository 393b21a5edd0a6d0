/*
 * Shows the floating_window layout as an application overlay while the tunnel service runs, so
 * the system treats the app as visible; show adds it once, hide removes it.
 */
package com.prisafen.frpc

import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import com.prisafen.frpc.databinding.FloatingWindowBinding

/**
 * 悬浮窗保活：前台服务运行期间显示一个小悬浮球。
 */
object FloatingWindowController {

    private const val TAG = "FloatingWindow"

    private var binding: FloatingWindowBinding? = null
    private var windowManager: WindowManager? = null

    fun show(context: Context) {
        if (binding != null) return
        val appContext = context.applicationContext
        val wm = appContext.getSystemService(WindowManager::class.java) ?: return
        val b = FloatingWindowBinding.inflate(LayoutInflater.from(appContext))
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.END
            y = 200
        }
        try {
            wm.addView(b.root, params)
            binding = b
            windowManager = wm
            FileLogger.i(TAG, "悬浮窗已显示")
        } catch (e: Exception) {
            FileLogger.e(TAG, "悬浮窗显示失败", e)
        }
    }

    fun hide() {
        val b = binding ?: return
        try {
            windowManager?.removeView(b.root)
        } catch (e: Exception) {
            FileLogger.w(TAG, "悬浮窗移除失败: ${e.message}")
        }
        binding = null
        windowManager = null
    }
}
