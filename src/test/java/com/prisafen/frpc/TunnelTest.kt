/*
 * Runs the tunnel end to end. MainActivity loads a token's record from the stub and asks
 * FrpcForegroundService to start, and FrpcManager brings up the tunnel that stub.tunnelCount
 * counts. Tests stop it from the card or the notification, and restart it through backoff, the
 * watchdog, a network callback, a null restart or task removal. They also cover the periodic
 * record recheck, startup hints from the cached record, expiry parsing and config errors.
 * TokenManager's stored token and record fields, the notification text and frpc.log carry state
 * between steps. Listeners added to the shared FrpcManager are removed in finally blocks so later
 * tests do not feed them.
 */
package com.prisafen.frpc

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.R as AppCompatR
import com.android.http.client.Client
import com.google.gson.Gson
import com.prisafen.frpc.model.PortMappingRecord
import com.prisafen.frpc.service.CloudApiService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import java.io.File
import java.util.concurrent.TimeUnit

class TunnelTest : AppTest() {

    private fun MainActivity.clickStart() = findViewById<View>(R.id.cardStartStop).performClick()

    private fun MainActivity.startText() = findViewById<TextView>(R.id.tvStartMain).text.toString()

    /**
     * Reads the text of the foreground notification by its id. Returns null while none is posted.
     */
    private fun notificationText(): String? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(FrpcForegroundService.NOTIFICATION_ID)
            ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /**
     * Reads the tunnel log from filesDir. It throws if nothing has written the file yet.
     */
    private fun log() = File(app.filesDir, "frpc.log").readText()

    /**
     * Moves the main looper's clock forward so delayed callbacks, such as backoff and rechecks,
     * get to run.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS)

    /** A saved token, the start card clicked, and the service MainActivity asked for running the tunnel. */
    private fun runningTunnel(): Pair<ActivityController<MainActivity>, ServiceController<FrpcForegroundService>> {
        // Granting notifications and marking the guide shown remove both interruptions, so the
        // click goes straight to a start request.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        KeepAliveHelper.markGuideShown(app)
        TokenManager.saveToken(app, ACTIVE)
        val main = launchMain()
        main.get().clickStart()
        idle { shadowOf(app).peekNextStartedService() != null }
        // Robolectric only records startService calls. The recorded intent is therefore handed to
        // startService here to actually run the service.
        val service = startService(shadowOf(app).nextStartedService)
        idle { stub.tunnelCount() == 1 }
        assertEquals(1, stub.tunnelCount())
        return main to service
    }

    @Test
    fun loadAndStartRunsTheTunnelThroughTheService() {
        TokenManager.saveToken(app, ACTIVE)
        val activity = launchMain().get()
        activity.clickStart()
        // Without the permission, the click requests POST_NOTIFICATIONS and the card keeps its
        // load text. The start waits for the result.
        idle { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(POST_NOTIFICATIONS, request.requestedPermissions.single())
        assertEquals(activity.getString(R.string.btn_token_load), activity.startText())
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // Delivering the granted result by hand is what sends the start intent.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))

        val intent = shadowOf(app).nextStartedService
        assertEquals(FrpcForegroundService.ACTION_START, intent.action)
        // The record travels as JSON in EXTRA_RECORD_JSON and is parsed back with Gson. The token
        // must survive the round trip.
        val record = Gson().fromJson(intent.getStringExtra(FrpcForegroundService.EXTRA_RECORD_JSON), PortMappingRecord::class.java)
        assertEquals(ACTIVE, record.token)
        assertEquals(activity.getString(R.string.btn_token_stop), activity.startText())
        assertEquals(activity.getString(R.string.btn_sub_running), activity.findViewById<TextView>(R.id.tvStartSub).text)
        // Loading has already cached the record's server port, 17001 for ACTIVE. The guide dialog
        // appears because it was never marked shown.
        assertEquals(17001, TokenManager.getServerPort(app))
        assertEquals(activity.getString(R.string.keepalive_guide_title), dialog()!!.findViewById<TextView>(AppCompatR.id.alertTitle)!!.text)

        val service = startService(intent).get()
        idle { stub.tunnelCount() == 1 }
        assertTrue(FrpcManager.isRunning())
        assertEquals(record, FrpcManager.getCurrentRecord())
        // Client reports the running uids as one comma-joined string, which must split into
        // FrpcManager's list.
        assertEquals(FrpcManager.getRunningUids(), Client.getUids().split(","))
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(activity.getString(R.string.notification_stop), notification.actions.single().title)
        assertTrue(log().contains("✅ 配置加载成功"))
    }


    @Test
    fun refusedStartsShowTheirMessagesAndCacheTheRecord() {
        // Each refused start shows a snackbar, starts no service, and leaves the card enabled with
        // its load text.
        fun attempt(token: String?): MainActivity {
            if (token != null) TokenManager.saveToken(app, token)
            val activity = launchMain().get()
            activity.clickStart()
            idle { snackbar(activity) != null }
            assertNull(shadowOf(app).nextStartedService)
            assertEquals(activity.getString(R.string.btn_token_load), activity.startText())
            assertTrue(activity.findViewById<View>(R.id.cardStartStop).isEnabled)
            return activity
        }
        assertEquals(app.getString(R.string.config_token_required), snackbar(attempt(null)))

        CloudApiService.setServerUrl(SERVER_DOWN)
        assertTrue(snackbar(attempt(ACTIVE))!!.startsWith("加载失败: 网络请求失败"))
        // A network failure caches no record status.
        assertEquals("", TokenManager.getRecordStatus(app))
        CloudApiService.setServerUrl(stub.url)

        assertEquals(app.getString(R.string.home_token_invalid), snackbar(attempt("tk-deleted")))
        assertEquals("INVALID", TokenManager.getRecordStatus(app))

        assertEquals(app.getString(R.string.service_expired_hint), snackbar(attempt(EXPIRED)))
        // An expired record still caches its expiry time, which is used for the startup hint.
        assertEquals("2025-06-30 23:59:59", TokenManager.getExpireTime(app))

        assertEquals("映射状态: INACTIVE，无法启动", snackbar(attempt(INACTIVE)))
        assertEquals("INACTIVE", TokenManager.getRecordStatus(app))

        assertEquals(app.getString(R.string.record_invalid_not_android), snackbar(attempt(NO_ANDROID)))
        // A record without android control still caches its port (17004) and the disabled flag.
        assertEquals(17004, TokenManager.getServerPort(app))
        assertFalse(TokenManager.getAndroidControlEnabled(app))

        // checks run in order: expiry before status, status before android control
        editRecord(INACTIVE, "expireTime", "2020-01-01 00:00")
        // Example: the INACTIVE record, edited to a past expiry, shows the expired hint instead of
        // its inactive-status message.
        assertEquals(app.getString(R.string.service_expired_hint), snackbar(attempt(INACTIVE)))
        editRecord(NO_ANDROID, "status", "DISABLED")
        assertEquals("映射状态: DISABLED，无法启动", snackbar(attempt(NO_ANDROID)))
    }

    @Test
    fun stopFromTheCardEndsTheTunnelNormally() {
        val (main, service) = runningTunnel()
        val exits = mutableListOf<Boolean>()
        val listener = object : FrpcManager.Listener {
            override fun onFrpcStarted(uid: String) {}
            // Collects only the normal flag of each exit, so a clean stop shows up as [true].
            override fun onFrpcExited(uid: String, normal: Boolean, error: String?) { exits += normal }
        }
        FrpcManager.addListener(listener)
        try {
            main.get().clickStart()
            val stop = shadowOf(app).nextStartedService
            assertEquals(FrpcForegroundService.ACTION_STOP, stop.action)
            // The card switches back to load text as soon as the stop is requested, before the
            // service handles it.
            assertEquals(main.get().getString(R.string.btn_token_load), main.get().startText())
            // Start id 2, because the service's first command was id 1.
            service.withIntent(stop).startCommand(0, 2)
            idle { exits.isNotEmpty() && stub.tunnelCount() == 0 }
            assertEquals(listOf(true), exits)
            assertEquals("", Client.getUids())
            assertEquals(0, stub.tunnelCount())
            // After a stop from the card, the uid list is empty, no tunnel remains, and the
            // service has stopped itself.
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
        } finally {
            FrpcManager.removeListener(listener)
        }
    }

    @Test
    fun stopFromTheNotificationTellsMainActivity() {
        val (main, service) = runningTunnel()
        val action = shadowOf(service.get()).lastForegroundNotification.actions.single()
        // The stop action's PendingIntent wraps the same ACTION_STOP intent that the card would
        // send.
        val stop = shadowOf(action.actionIntent).savedIntent
        assertEquals(FrpcForegroundService.ACTION_STOP, stop.action)
        service.withIntent(stop).startCommand(0, 2)
        idle { stub.tunnelCount() == 0 }
        assertFalse(FrpcManager.isRunning())

        val toMain = shadowOf(app).nextStartedActivity
        assertEquals(FrpcForegroundService.ACTION_FRPC_STOPPED, toMain.action)
        // The service reopens MainActivity with ACTION_FRPC_STOPPED and exactly these three flags,
        // no others. Delivering that intent resets the card.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, toMain.flags)
        main.newIntent(toMain)
        assertEquals(main.get().getString(R.string.btn_token_load), main.get().startText())
        assertEquals(main.get().getString(R.string.btn_sub_stopped), main.get().findViewById<TextView>(R.id.tvStartSub).text)
    }

    @Test
    fun droppedConnectionIsRestartedAfterBackoff() {
        runningTunnel()
        stub.dropTunnels()
        // The reconnecting text is expected with the format arguments 1 and 1. The tunnel counts
        // as not running until the retry.
        val reconnecting = app.getString(R.string.notification_reconnecting, 1, 1)
        idle { notificationText() == reconnecting }
        assertEquals(reconnecting, notificationText())
        assertFalse(FrpcManager.isRunning())
        // One second of clock time is enough for the retry to bring the tunnel back and restore
        // the running text.
        advance(1)
        idle { stub.tunnelCount() == 1 }
        assertTrue(FrpcManager.isRunning())
        assertEquals(app.getString(R.string.notification_running_desc), notificationText())
    }

    @Test
    fun watchdogLogsSnapshotAndReconnects() {
        runningTunnel()
        // A normal exit only asks the service to stop itself; the watchdog still guards the record.
        FrpcManager.stop()
        idle { stub.tunnelCount() == 0 }
        // Thirty seconds is enough for the watchdog to reconnect and to write the heartbeat
        // snapshot. The snapshot gives the server address and the local and remote ports.
        advance(30)
        idle { stub.tunnelCount() == 1 && log().contains("🩺 心跳快照") }
        assertEquals(1, stub.tunnelCount())
        assertTrue(log().contains("🐶 看门狗：隧道已不在运行，立即重连"))
        assertTrue(log().contains("server=127.0.0.1:7000, localPort=5555, remotePort=17001"))
    }

    @Test
    fun networkAvailableReconnects() {
        runningTunnel()
        FrpcManager.stop()
        idle { stub.tunnelCount() == 0 }
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Calls onAvailable on every registered network callback with a fake network. The
        // reconnect follows without moving the clock.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        idle { stub.tunnelCount() == 1 }
        assertEquals(1, stub.tunnelCount())
        assertTrue(log().contains("🌐 网络已恢复，立即重连隧道"))
    }

    @Test
    fun restartWithoutRecordRecoversFromSavedTokenOrStops() {
        TokenManager.saveToken(app, ACTIVE)
        // A null intent with a saved ACTIVE token makes the service load that token's record and
        // run it.
        startService(null)
        idle { stub.tunnelCount() == 1 }
        assertEquals(ACTIVE, FrpcManager.getCurrentRecord()?.token)
        FrpcManager.stop()
        idle { stub.tunnelCount() == 0 }

        TokenManager.saveToken(app, EXPIRED)
        // A start intent without a record extra, while the saved token is expired, ends with the
        // service stopping itself.
        val noValidRecord = startService(Intent(app, FrpcForegroundService::class.java).setAction(FrpcForegroundService.ACTION_START))
        idle { shadowOf(noValidRecord.get()).isStoppedBySelf }
        assertTrue(shadowOf(noValidRecord.get()).isStoppedBySelf)

        TokenManager.clearAll(app)
        // With nothing saved, the service stops itself right away, without idling, and no tunnel
        // runs.
        assertTrue(shadowOf(startService(null).get()).isStoppedBySelf)
        assertFalse(FrpcManager.isRunning())
    }

    @Test
    fun taskRemovedRestartsTheServiceWithTheSameRecord() {
        val (_, service) = runningTunnel()
        val uids = Client.getUids()
        // onTaskRemoved queues an ACTION_START. Delivering it as start id 3 keeps the same uids
        // and one tunnel, so the restart neither duplicates nor replaces the tunnel.
        service.get().onTaskRemoved(null)
        val restart = shadowOf(app).nextStartedService
        assertEquals(FrpcForegroundService.ACTION_START, restart.action)
        service.withIntent(restart).startCommand(0, 3)
        settle()
        assertEquals(uids, Client.getUids())
        assertEquals(1, stub.tunnelCount())
    }

    @Test
    fun recordRecheckEvery15MinutesStopsAnInvalidTunnel() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        KeepAliveHelper.markGuideShown(app)
        TokenManager.saveToken(app, ACTIVE)
        val activity = launchMain().get()
        activity.clickStart()
        // This condition consumes the start intent, so no service runs. The recheck seen below
        // comes from MainActivity itself.
        idle { shadowOf(app).nextStartedService != null }
        // After 15 minutes with a valid record, the card still shows stop.
        advance(15 * 60)
        settle()
        assertEquals(activity.getString(R.string.btn_token_stop), activity.startText())

        editRecord(ACTIVE, "status", "INACTIVE")
        // After the status is edited to INACTIVE and another 15 minutes pass, the recheck shows
        // the invalid-record dialog, resets the card, sends ACTION_STOP and caches the new status.
        advance(15 * 60)
        val title = activity.getString(R.string.record_invalid_title)
        idle { dialog()?.findViewById<TextView>(AppCompatR.id.alertTitle)?.text == title }
        assertEquals(activity.getString(R.string.record_invalid_inactive), dialog()!!.message())
        assertEquals(activity.getString(R.string.btn_token_load), activity.startText())
        assertEquals(FrpcForegroundService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        assertEquals("INACTIVE", TokenManager.getRecordStatus(app))
    }

    @Test
    fun startupHintsFromTheCachedRecordAndResumeResync() {
        TokenManager.saveToken(app, EXPIRED)
        // A cached record with a past expiry gives the expired hint on launch, before any start is
        // attempted.
        TokenManager.saveRecordInfo(app, "127.0.0.1", 17002, 5555, 0, 0, "", "2025-06-30 23:59:59", "", "ACTIVE", true)
        val expired = launchMain().get()
        assertEquals(app.getString(R.string.service_expired_hint), snackbar(expired))

        TokenManager.saveRecordInfo(app, "127.0.0.1", 17002, 5555, 0, 0, "", "2030-06-30 23:59:59", "", "ACTIVE", true)
        // A future expiry together with markInvalid gives the invalid-token hint instead.
        TokenManager.markInvalid(app)
        val invalid = launchMain().get()
        assertEquals(app.getString(R.string.home_token_invalid), snackbar(invalid))

        // With a tunnel started directly through FrpcManager, a newly launched activity shows the
        // stop text to match the running state.
        FrpcManager.startFromRecord(Gson().fromJson(recordJson(ACTIVE), PortMappingRecord::class.java))
        idle { stub.tunnelCount() == 1 }
        val resumed = launchMain().get()
        assertEquals(resumed.getString(R.string.btn_token_stop), resumed.startText())
    }

    @Test
    fun expiryRules() {
        // A status of "expired" wins over a far-future time. A past time without seconds is
        // expired, and an unparseable time is not. Month 13 and a blank string parse to null, and
        // a date alone equals that day at midnight. A null status is not active.
        assertTrue(PortMappingRecord(status = "expired", expireTime = "2099-01-01").isExpired())
        assertTrue(PortMappingRecord(status = "ACTIVE", expireTime = "2020-01-01 08:00").isExpired())
        assertFalse(PortMappingRecord(status = "ACTIVE", expireTime = "2099-01-01 08:00:00").isExpired())
        assertFalse(PortMappingRecord(status = "ACTIVE", expireTime = "soon").isExpired())
        assertNull(PortMappingRecord.parseExpireTime("2030-13-01"))
        assertNull(PortMappingRecord.parseExpireTime(" "))
        assertEquals(PortMappingRecord.parseExpireTime("2030-01-02 00:00:00"), PortMappingRecord.parseExpireTime("2030-01-02"))
        assertFalse(PortMappingRecord(status = null).isActive())
    }

    @Test
    fun configBuiltFromTheRecordReachesFrpsOnPort7000() {
        val exits = mutableListOf<String?>()
        val listener = object : FrpcManager.Listener {
            override fun onFrpcStarted(uid: String) {}
            override fun onFrpcExited(uid: String, normal: Boolean, error: String?) { exits += error }
        }
        FrpcManager.addListener(listener)
        try {
            val record = Gson().fromJson(recordJson(ACTIVE), PortMappingRecord::class.java)
            // The copy has serverPort 17001 and no token, and it still reaches the stub. The test
            // name says frps is on port 7000, and the config error names the proxy by its token.
            FrpcManager.startFromRecord(record.copy(serverPort = 17001, token = null))
            idle { stub.tunnelCount() == 1 }
            assertEquals(1, stub.tunnelCount())
            FrpcManager.stop()
            // Each exit is waited for by count before the next start. The order of the errors
            // therefore matches the order of the starts.
            idle { exits.size == 1 }

            FrpcManager.startFromRecord(record.copy(serverIp = null))
            idle { exits.size == 2 }
            FrpcManager.startFromRecord(record.copy(localPort = null))
            idle { exits.size == 3 }
            // A normal stop reports an empty error. A missing server IP and a missing local port
            // each fail config building with their own message.
            assertEquals(listOf("", "config error: no server_addr", "config error: proxy [$ACTIVE] has no valid local_port"), exits)
        } finally {
            FrpcManager.removeListener(listener)
        }
    }
}
