package com.prisafen.frpc

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonParser
import com.prisafen.frpc.service.CloudApiService
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import stubs.CloudStub
import java.io.File

/** Runs each test against a fresh cloud/frps stand-in fed from a copy of stubs/cloud-data.json. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected lateinit var dataFile: File
    protected lateinit var stub: CloudStub
    private val controllers = mutableListOf<ActivityController<*>>()
    private val services = mutableListOf<ServiceController<FrpcForegroundService>>()

    companion object {
        const val ACTIVE = "tk-active-7f3a9c2e51d8"
        const val EXPIRED = "tk-expired-4b8e1f60a2c7"
        const val INACTIVE = "tk-inactive-93d05e7b1c46"
        const val NO_ANDROID = "tk-noandroid-2c6f8a4d9e03"
        const val SERVER_DOWN = "http://127.0.0.1:9"
    }

    @Before
    fun startStub() {
        dataFile = File.createTempFile("cloud-data", ".json").apply { deleteOnExit() }
        File("stubs/cloud-data.json").copyTo(dataFile, overwrite = true)
        stub = CloudStub(dataFile, 0)
        CloudApiService.setServerUrl(stub.url)
    }

    @After
    fun stopAll() {
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        services.forEach { runCatching { it.destroy() } }
        FrpcManager.stop()
        idle { stub.tunnelCount() == 0 }
        stub.stop()
    }

    /** Edits one field of the data file's record of [token]. */
    protected fun editRecord(token: String, field: String, value: Any) {
        val root = JsonParser.parseString(dataFile.readText()).asJsonObject
        val record = root["records"].asJsonArray.map { it.asJsonObject }.first { it["token"].asString == token }
        when (value) {
            is String -> record.addProperty(field, value)
            is Boolean -> record.addProperty(field, value)
            else -> record.addProperty(field, value as Number)
        }
        dataFile.writeText(root.toString())
    }

    protected fun <T : android.app.Activity> track(controller: ActivityController<T>): ActivityController<T> =
        controller.also { controllers += it }

    /** Creates FrpcForegroundService as Android would and delivers [intent] (null: a system restart). */
    protected fun startService(intent: Intent?): ServiceController<FrpcForegroundService> =
        Robolectric.buildService(FrpcForegroundService::class.java, intent).create().startCommand(0, 1)
            .also { services += it }

    protected fun recordJson(token: String): String =
        JsonParser.parseString(dataFile.readText()).asJsonObject["records"].asJsonArray
            .first { it.asJsonObject["token"].asString == token }.toString()

    /** MainActivity as the launcher starts it; with [accepted] the agreement gate is already passed. */
    protected fun launchMain(accepted: Boolean = true): ActivityController<MainActivity> {
        if (accepted) AgreementManager.setAcceptedVersion(app, "2.0")
        return track(Robolectric.buildActivity(MainActivity::class.java).setup()).also { idle() }
    }

    /** Runs the main looper until [done] holds, letting IO-dispatched work finish. */
    protected fun idle(done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done() || System.currentTimeMillis() > end) break
            Thread.sleep(20)
        }
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Gives IO work that changes nothing visible time to finish. */
    protected fun settle() {
        idle()
        Thread.sleep(300)
        idle()
    }

    protected fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    protected fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)?.text.toString()

    /** The text of the newest snackbar (older ones stay until their exit animation runs). */
    protected fun snackbar(activity: android.app.Activity): String? {
        fun find(view: View): List<TextView> = when {
            view is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
            view.id == com.google.android.material.R.id.snackbar_text -> listOf(view as TextView)
            else -> emptyList()
        }
        return find(activity.window.decorView).lastOrNull()?.text?.toString()
    }
}
