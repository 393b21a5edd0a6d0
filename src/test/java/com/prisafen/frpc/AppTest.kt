package com.prisafen.frpc

import android.app.Application
import android.os.Looper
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
        FrpcManager.stop()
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

    protected fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    protected fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)?.text.toString()

    protected fun snackbar(activity: android.app.Activity): String? =
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
}
