package com.prisafen.frpc

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.prisafen.frpc.service.CloudApiService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class AgreementTest : AppTest() {

    private fun startGate() = track(Robolectric.buildActivity(MainActivity::class.java).setup())

    private fun agreementDialog() = dialog()?.takeIf { it.isShowing && it.findViewById<TextView>(R.id.tvAgreementTermsTitle) != null }

    private fun text(id: Int) = agreementDialog()!!.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun firstStartShowsServerAgreementsAndAcceptStoresVersion() {
        startGate()
        idle { agreementDialog() != null }
        assertEquals("正在加载协议内容...", (ShadowDialog.getShownDialogs().first() as AlertDialog).message())
        assertEquals("用户使用协议", text(R.id.tvAgreementTermsTitle))
        assertEquals("隐私政策", text(R.id.tvAgreementPrivacyTitle))
        assertTrue(text(R.id.tvAgreementPrivacyContent).startsWith("我们仅收集"))
        agreementDialog()!!.getButton(BUTTON_POSITIVE).performClick()
        assertEquals("2.0", AgreementManager.getAcceptedVersion(app))

        val shown = ShadowDialog.getShownDialogs().size
        launchMain(accepted = false)
        settle()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun declineFinishes() {
        val activity = startGate().get()
        idle { agreementDialog() != null }
        agreementDialog()!!.getButton(BUTTON_NEGATIVE).performClick()
        assertTrue(activity.isFinishing)
        assertNull(AgreementManager.getAcceptedVersion(app))
    }

    @Test
    fun serverDownWithoutCacheShowsErrorWhoseRetryReopensTheGate() {
        CloudApiService.setServerUrl(SERVER_DOWN)
        val activity = startGate().get()
        idle { dialog()?.message() == "无法获取用户协议内容，请检查网络后重试。" }
        assertEquals("无法获取用户协议内容，请检查网络后重试。", dialog()!!.message())

        CloudApiService.setServerUrl(stub.url)
        dialog()!!.getButton(BUTTON_POSITIVE).performClick()
        assertEquals("正在加载协议内容...", dialog()!!.message())
        idle { agreementDialog() != null }
        assertEquals("用户使用协议", text(R.id.tvAgreementTermsTitle))

        CloudApiService.setServerUrl(SERVER_DOWN)
        val second = startGate().get()
        idle { dialog()?.message() == "无法获取用户协议内容，请检查网络后重试。" }
        assertFalse(second.isFinishing)
        dialog()!!.getButton(BUTTON_NEGATIVE).performClick()
        assertTrue(second.isFinishing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun serverDownFallsBackToCachedAgreements() {
        assertTrue(AgreementManager.fetchAgreements(app).isSuccess)
        CloudApiService.setServerUrl(SERVER_DOWN)
        startGate()
        idle { agreementDialog() != null }
        assertEquals("用户使用协议", text(R.id.tvAgreementTermsTitle))
    }

    @Test
    fun newerServerVersionAsksAgainAndSameVersionDoesNot() {
        AgreementManager.setAcceptedVersion(app, "1.9")
        startGate()
        idle { agreementDialog() != null }
        agreementDialog()!!.getButton(BUTTON_POSITIVE).performClick()
        assertEquals("2.0", AgreementManager.getAcceptedVersion(app))

        val shown = ShadowDialog.getShownDialogs().size
        startGate()
        settle()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun compareVersionGoesNumberByNumber() {
        assertTrue(AgreementManager.compareVersion("1.10", "1.9") > 0)
        assertTrue(AgreementManager.compareVersion("1.9", "1.10") < 0)
        assertEquals(0, AgreementManager.compareVersion("1.0", "1.0.0"))
        assertTrue(AgreementManager.compareVersion("2.0.1", "2.0") > 0)
        assertTrue(AgreementManager.compareVersion("2", "10") < 0)
    }
}
