package com.prisafen.frpc

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.prisafen.frpc.service.CloudApiService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ConfigActivityTest : AppTest() {

    private fun config(): ConfigActivity = track(Robolectric.buildActivity(ConfigActivity::class.java).setup()).get()

    private fun ConfigActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun enterToken(activity: ConfigActivity, token: String) {
        activity.findViewById<View>(R.id.btnSetToken).performClick()
        dialog()!!.findViewById<EditText>(R.id.editToken)!!.setText(token)
        dialog()!!.getButton(BUTTON_POSITIVE).performClick()
    }

    private fun storeRecord(token: String, status: String, expire: String, android: Boolean) {
        TokenManager.saveToken(app, token)
        TokenManager.saveRecordInfo(app, "127.0.0.1", 17001, 5555, 2048, 0, "100Mbps", expire, "", status, android)
    }

    @Test
    fun setTokenStoresRecordShowsCardAndMainScreenSaysReady() {
        val main = launchMain().get()
        main.findViewById<View>(R.id.cardConfig).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(ConfigActivity::class.java.name, request.intent.component!!.className)

        val activity = track(Robolectric.buildActivity(ConfigActivity::class.java, request.intent).setup()).get()
        enterToken(activity, "  $ACTIVE ")
        idle { TokenManager.getToken(app) != null }
        assertEquals(ACTIVE, TokenManager.getToken(app))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cardTokenInfo).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutTokenEmpty).visibility)
        assertEquals("tk-a****51d8", activity.text(R.id.tvTokenValue))
        assertEquals("1.46 GB / 50.00 GB", activity.text(R.id.tvInfoTraffic))
        assertEquals("10 Mbps", activity.text(R.id.tvInfoBandwidth))
        assertEquals("2030-12-31 23:59", activity.text(R.id.tvInfoExpire))
        assertEquals("客厅电视盒子", activity.text(R.id.tvTokenDesc))
        assertEquals("可使用", activity.text(R.id.tvStatusIndicator))
        assertEquals("127.0.0.1", TokenManager.getServerIp(app))

        val resultCode = shadowOf(activity).resultCode
        assertEquals(ConfigActivity.RESULT_TOKEN_CHANGED, resultCode)
        shadowOf(main).receiveResult(request.intent, resultCode, null)
        assertEquals(main.getString(R.string.config_token_ready), main.findViewById<TextView>(R.id.tvConfigSub).text)
    }

    @Test
    fun rejectedTokensStoreNothing() {
        val activity = config()
        enterToken(activity, "   ")
        assertEquals(activity.getString(R.string.config_empty_error), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog()!!.isShowing)
        dialog()!!.dismiss()

        enterToken(activity, "tk-unknown")
        idle { ShadowToast.getTextOfLatestToast() == "该Token没有对应的端口映射" }
        assertEquals("该Token没有对应的端口映射", ShadowToast.getTextOfLatestToast())

        enterToken(activity, NO_ANDROID)
        idle { dialog()?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == "无法使用该服务" }
        assertTrue(dialog()!!.message().contains("Android设备控制"))

        CloudApiService.setServerUrl(SERVER_DOWN)
        enterToken(activity, ACTIVE)
        idle { ShadowToast.getTextOfLatestToast().startsWith("加载失败") }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("加载失败: 网络请求失败"))

        assertNull(TokenManager.getToken(app))
        assertEquals("", TokenManager.getServerIp(app))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutTokenEmpty).visibility)
    }

    @Test
    fun refreshReloadsKeepsCacheOnFailureAndMarksMissingInvalid() {
        config().findViewById<View>(R.id.btnRefresh).performClick()
        assertEquals("请先设置 Token", ShadowToast.getTextOfLatestToast())

        storeRecord(ACTIVE, "ACTIVE", "2030-12-31 23:59:59", true)
        editRecord(ACTIVE, "usedTraffic", 1536)
        val activity = config()
        activity.findViewById<View>(R.id.btnRefresh).performClick()
        idle { ShadowToast.getTextOfLatestToast() == "已刷新" }
        assertEquals("1.5 KB / 50.00 GB", activity.text(R.id.tvInfoTraffic))

        CloudApiService.setServerUrl(SERVER_DOWN)
        editRecord(ACTIVE, "usedTraffic", 0)
        activity.findViewById<View>(R.id.btnRefresh).performClick()
        settle()
        assertEquals("1.5 KB / 50.00 GB", activity.text(R.id.tvInfoTraffic))

        CloudApiService.setServerUrl(stub.url)
        TokenManager.saveToken(app, "tk-deleted")
        activity.findViewById<View>(R.id.btnRefresh).performClick()
        idle { TokenManager.getRecordStatus(app) == "INVALID" }
        assertEquals("无效", activity.text(R.id.tvStatusIndicator))
    }

    @Test
    fun copyPutsWholeTokenOnClipboard() {
        storeRecord(ACTIVE, "ACTIVE", "", true)
        val activity = config()
        activity.findViewById<View>(R.id.btnCopy).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(ACTIVE, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(activity.getString(R.string.config_copied), ShadowToast.getTextOfLatestToast())
        assertEquals("永久", activity.text(R.id.tvInfoExpire))
    }

    @Test
    fun clearAfterConfirmationShowsEmptyLayout() {
        storeRecord(ACTIVE, "ACTIVE", "", true)
        val activity = config()
        activity.findViewById<View>(R.id.btnClearIcon).performClick()
        assertEquals(ACTIVE, TokenManager.getToken(app))
        dialog()!!.getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertNull(TokenManager.getToken(app))
        assertEquals("", TokenManager.getRecordStatus(app))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutTokenEmpty).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cardTokenInfo).visibility)
        assertEquals(ConfigActivity.RESULT_TOKEN_CHANGED, shadowOf(activity).resultCode)
    }

    @Test
    fun statusBadgeFollowsStatusExpiryAndAndroidControl() {
        val cases = listOf(
            Triple("INVALID", "2030-01-01 00:00", true) to "无效",
            Triple("ACTIVE", "2020-01-01 00:00", true) to "已过期",
            Triple("EXPIRED", "", true) to "已过期",
            Triple("INACTIVE", "2030-01-01", true) to "已停用",
            Triple("ACTIVE", "2030-01-01", false) to "暂无服务",
            Triple("PENDING", "2030-01-01", true) to "无效",
            Triple("active", "not a date", true) to "可使用"
        )
        for ((case, expected) in cases) {
            storeRecord(ACTIVE, case.first, case.second, case.third)
            val activity = config()
            val badge = activity.findViewById<TextView>(R.id.tvStatusIndicator)
            assertEquals(case.toString(), expected, badge.text)
            val color = if (expected == "可使用") R.color.status_ready else R.color.status_not_ready
            assertEquals(case.toString(), ContextCompat.getColor(activity, color), badge.currentTextColor)
        }
    }
}
