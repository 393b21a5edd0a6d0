/*
 * Tests MainActivity's start card, the update check that runs on its own after launch, the manual
 * check from the About dialog, the link rows, and the server error messages. Each test launches
 * the activity with launchMain, drives the main looper, and then reads the dialog or snackbar that
 * is showing. Tests change the server URL between stub.url and SERVER_DOWN, and they rewrite the
 * version block in the data file. Later checks in the same test see whichever URL and version were
 * set last.
 */
package com.prisafen.frpc

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.R as AppCompatR
import com.prisafen.frpc.service.CloudApiService
import com.prisafen.frpc.service.UpdateChecker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

class MainScreenTest : AppTest() {

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns the AppCompat alert title of the current dialog, or null when no dialog or title
     * view exists. The idle conditions use it to wait for one particular dialog.
     */
    private fun dialogTitle() = dialog()?.findViewById<TextView>(AppCompatR.id.alertTitle)?.text?.toString()

    /**
     * Replaces every "version" object that has no nested braces with one that holds the given
     * version and notes. For example, setLatestVersion("1.0") makes the latest version equal the
     * running 1.0. Both values go into the JSON without escaping, so they must not contain quotes.
     */
    private fun setLatestVersion(version: String, notes: String = "修复断线重连问题") =
        dataFile.writeText(dataFile.readText().replace(Regex("\"version\": \\{[^}]*\\}"),
            "\"version\": {\"latestVersion\": \"$version\", \"releaseNotes\": \"$notes\"}"))

    @Test
    fun startCardShowsStoppedTexts() {
        // On a plain launch, the start card, config line and title all show their stopped-state
        // strings.
        val activity = launchMain().get()
        assertEquals(activity.getString(R.string.btn_token_load), activity.text(R.id.tvStartMain))
        assertEquals(activity.getString(R.string.btn_sub_stopped), activity.text(R.id.tvStartSub))
        assertEquals(activity.getString(R.string.config_token_not_ready), activity.text(R.id.tvConfigSub))
        assertEquals(activity.getString(R.string.app_name), activity.text(R.id.tvTitle))
    }

    @Test
    fun silentCheckShowsUpdateDialogWhoseUpdateOpensTheDownload() {
        val activity = launchMain().get()
        // The update check only shows up after the main looper's clock moves forward. Then idle is
        // given the update dialog's title to wait for.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        idle { dialogTitle() == activity.getString(R.string.update_title) }
        // The expected message comes from the unedited stub data: current version 1.0, latest
        // 1.2.0, and two notes joined by a newline.
        assertEquals(activity.getString(R.string.update_msg, "1.0", "1.2.0", "修复断线重连问题\n优化保活策略"), dialog()!!.message())
        dialog()!!.getButton(BUTTON_POSITIVE).performClick()
        idle()
        // The positive button fires an ACTION_VIEW for the APK path under stub.url. The download
        // link therefore follows whatever server URL is set.
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("${stub.url}/download/file/example-frpc-android-1.2.0.apk", open.dataString)
    }

    @Test
    fun silentCheckStaysQuietWhenUpToDateOrFailing() {
        setLatestVersion("1.0")
        // Two cases: the latest version equals the current one, and the server is unreachable.
        // Each URL is passed as the assertion message, so a failure names its case. Neither case
        // may show a dialog or a snackbar.
        for (url in listOf(stub.url, SERVER_DOWN)) {
            CloudApiService.setServerUrl(url)
            val activity = launchMain().get()
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
            settle()
            assertTrue(url, ShadowDialog.getShownDialogs().isEmpty())
            assertNull(url, snackbar(activity))
        }
    }

    @Test
    fun manualCheckFromAboutReportsEveryOutcome() {
        val activity = launchMain().get()
        // Reopens About before each check and asserts its title. This makes sure the neutral
        // button clicked belongs to the About dialog and not to a dialog left from an earlier
        // step.
        fun manualCheck() {
            activity.click(R.id.layoutAbout)
            assertEquals(activity.getString(R.string.list_about), dialogTitle())
            dialog()!!.getButton(BUTTON_NEUTRAL).performClick()
        }
        setLatestVersion("1.0")
        manualCheck()
        idle { snackbar(activity) != null }
        assertEquals(activity.getString(R.string.update_latest, "1.0"), snackbar(activity))

        CloudApiService.setServerUrl(SERVER_DOWN)
        manualCheck()
        // Only the prefix is fixed: the update_check_failed text together with the network-failure
        // reason.
        idle { snackbar(activity)!!.startsWith("检查更新失败") }
        assertTrue(snackbar(activity)!!.startsWith(activity.getString(R.string.update_check_failed, "网络请求失败")))

        CloudApiService.setServerUrl(stub.url)
        // Version 1.0.1 is newer than 1.0. Notes made of a single space count as empty, so the
        // message uses update_no_notes instead.
        setLatestVersion("1.0.1", " ")
        manualCheck()
        idle { dialogTitle() == activity.getString(R.string.update_title) }
        val notes = activity.getString(R.string.update_no_notes)
        assertEquals(activity.getString(R.string.update_msg, "1.0", "1.0.1", notes), dialog()!!.message())
        // The negative button only dismisses. dialog() still returns the dismissed dialog, which
        // is now no longer showing.
        dialog()!!.getButton(BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog()!!.isShowing)
    }

    @Test
    fun aboutAndLinksOpenTheirTargetsWithFallbacks() {
        val activity = launchMain().get()
        activity.click(R.id.layoutAbout)
        assertTrue(dialog()!!.message().startsWith("示例FRP客户端 v1.0"))
        dialog()!!.dismiss()

        activity.click(R.id.layoutBuyService)
        assertEquals("https://shop.example", shadowOf(activity).nextStartedActivity.dataString)
        activity.click(R.id.layoutTutorial)
        assertEquals("https://www.bilibili.com/video/BV1M5YE6HE6V", shadowOf(activity).nextStartedActivity.dataString)
        activity.click(R.id.layoutContact)
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:support@mail.example", mail.dataString)
        assertEquals("示例FRP客户端 - 客户咨询", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        activity.click(R.id.layoutSettings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // With checkActivities on, startActivity fails when no activity resolves the intent.
        // Contact then falls back to a snackbar that names the support mailbox, and the tutorial
        // row falls back to a generic snackbar.
        shadowOf(app).checkActivities(true)
        activity.click(R.id.layoutContact)
        idle()
        assertEquals("未找到邮件应用，客服邮箱: support@mail.example", snackbar(activity))
        activity.click(R.id.layoutTutorial)
        idle()
        assertEquals("无法打开链接", snackbar(activity))
    }

    @Test
    fun serverErrorsBecomeFailuresWithTheirMessages() {
        // A blank token is rejected with a message before any request is made.
        assertEquals("token 不能为空", CloudApiService.loadByToken("  ").exceptionOrNull()!!.message)
        // A doubled trailing slash on the URL and spaces around the token are both tolerated. The
        // stub still returns the single ACTIVE record.
        CloudApiService.setServerUrl("${stub.url}//")
        assertEquals(ACTIVE, CloudApiService.loadByToken(" $ACTIVE ").getOrThrow().single().token)

        CloudApiService.setServerUrl("${stub.url}/missing")
        val notFound = "服务器错误: HTTP 404"
        // A path the stub does not serve gives HTTP 404. CloudApiService, UpdateChecker and
        // AgreementManager all report it with the same message, and a failed agreement fetch
        // leaves nothing cached.
        assertEquals(notFound, CloudApiService.loadByToken(ACTIVE).exceptionOrNull()!!.message)
        assertEquals(notFound, UpdateChecker.checkForUpdates("1.0").exceptionOrNull()!!.message)
        assertEquals(notFound, AgreementManager.fetchAgreements(app).exceptionOrNull()!!.message)
        assertNull(AgreementManager.getCachedAgreements(app))
    }
}
