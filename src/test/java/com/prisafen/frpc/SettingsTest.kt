/*
 * Checks SettingsActivity's status texts and the system-settings intents its buttons send. Also
 * covers the keep-alive guide shown before a start from MainActivity, and the floating window that
 * FrpcForegroundService adds. Device state is changed through Robolectric shadows: power,
 * notifications, the global ADB setting and overlay permission. The activity is then paused and
 * resumed so its texts show the new state. KeepAliveHelper's stored flags connect the screens: the
 * settings switch sets the floating-window flag the service follows, and the guide marks itself
 * shown so later starts skip it.
 */
package com.prisafen.frpc

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.content.ComponentName
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

class SettingsTest : AppTest() {

    private val packageUri = Uri.parse("package:com.prisafen.frpc")

    @Test
    fun settingsScreenShowsDeviceStateAndSendsItsIntents() {
        // setup() takes the activity through create, start and resume, so the status texts are
        // already filled in.
        val controller = track(Robolectric.buildActivity(SettingsActivity::class.java).setup())
        val activity = controller.get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        // Clicks a view and returns the next started activity intent. nextStartedActivity removes
        // the intent it returns, so each click's intent is checked in turn.
        fun click(id: Int): Intent {
            activity.findViewById<View>(id).performClick()
            return shadowOf(activity).nextStartedActivity
        }
        assertEquals(activity.getString(R.string.keepalive_title), activity.supportActionBar!!.title)
        // Defaults from the shadows: battery optimization still applies, notifications are on, and
        // USB debugging is off.
        assertEquals(activity.getString(R.string.keepalive_battery_off), text(R.id.tvBatteryStatus))
        assertEquals("通知已开启", text(R.id.tvNotificationStatus))
        assertEquals("USB 调试未开启", text(R.id.tvAdbStatus))

        click(R.id.btnBatterySetting).let {
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.action)
            assertEquals(packageUri, it.data)
        }
        click(R.id.btnRomSetting).let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            assertEquals(packageUri, it.data)
        }
        click(R.id.btnNotificationSetting).let {
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, it.action)
            assertEquals("com.prisafen.frpc", it.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
        // Without overlay permission, the switch opens the overlay permission screen for this
        // package. The enabled flag is already set at that point, and the floating hint is
        // visible.
        click(R.id.switchFloatingWindow).let {
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, it.action)
            assertEquals(packageUri, it.data)
        }
        assertTrue(KeepAliveHelper.isFloatingWindowEnabled(app))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvFloatingHint).visibility)

        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        ShadowSettings.setCanDrawOverlays(true)
        // Pausing and resuming makes the activity read the four changed states again. The battery,
        // notification and ADB texts flip, and the hint is hidden once overlays are allowed.
        controller.pause().resume()
        assertEquals(activity.getString(R.string.keepalive_battery_on), text(R.id.tvBatteryStatus))
        assertEquals("通知已关闭", text(R.id.tvNotificationStatus))
        assertEquals("USB 调试已开启", text(R.id.tvAdbStatus))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvFloatingHint).visibility)

        activity.findViewById<MaterialSwitch>(R.id.switchFloatingWindow).performClick()
        // With permission granted, clicking the switch again turns the stored flag off.
        assertFalse(KeepAliveHelper.isFloatingWindowEnabled(app))
    }

    @Test
    fun keepAliveGuideShowsOnceAndLeadsToBatteryAndRomSettings() {
        // Sets the manufacturer and registers the vendor autostart activity. The guide can then
        // offer that component through its neutral button.
        ShadowBuild.setManufacturer("Xiaomi")
        val miui = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(miui)
        // Notification permission is granted and a token is saved. The card click therefore goes
        // to the guide instead of a permission request or a token error.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        TokenManager.saveToken(app, ACTIVE)
        val activity = launchMain().get()
        val card = activity.findViewById<View>(R.id.cardStartStop)
        card.performClick()
        val title = activity.getString(R.string.keepalive_guide_title)
        idle { dialog()?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == title }
        val guide = dialog()!!
        assertTrue(guide.message().contains("小米/红米"))
        guide.getButton(BUTTON_NEUTRAL).performClick()
        idle()
        // The neutral button opens the registered autostart component, and the positive button
        // opens the battery-optimization request. After both, the guide counts as shown.
        assertEquals(miui, shadowOf(activity).nextStartedActivity.component)
        guide.getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        assertTrue(KeepAliveHelper.isGuideShown(app))

        val shown = ShadowDialog.getShownDialogs().size
        card.performClick()
        card.performClick()
        // nextStartedService removes the intent it returns, so this condition walks through the
        // queued service intents until it reaches a start.
        idle { shadowOf(app).nextStartedService?.action == FrpcForegroundService.ACTION_START }
        settle()
        // The shown-dialog count stays the same across two more clicks, so the guide is not shown
        // again.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun floatingWindowFollowsTheServiceWhenEnabledAndPermitted() {
        KeepAliveHelper.setFloatingWindowEnabled(app, true)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        val start = Intent(app, FrpcForegroundService::class.java).setAction(FrpcForegroundService.ACTION_START)
            .putExtra(FrpcForegroundService.EXTRA_RECORD_JSON, recordJson(ACTIVE))
        // With the flag on but no overlay permission, a started and then destroyed service adds no
        // window.
        startService(start).destroy()
        assertTrue(windows.views.isEmpty())

        ShadowSettings.setCanDrawOverlays(true)
        // Once overlays are allowed, the service adds exactly one view, which holds floatingIcon.
        // Destroying the service removes it again.
        val service = startService(start)
        assertEquals(1, windows.views.size)
        assertNotNull(windows.views.single().findViewById<View>(R.id.floatingIcon))
        service.destroy()
        assertTrue(windows.views.isEmpty())
    }
}
