/*
 * Static forwarders that hand a FrpcForegroundService or MainActivity, plus arguments, straight to
 * the matching platform method and return its result unchanged. @JvmStatic lets Java-style callers
 * reach them without the object instance. No state is kept, so the methods can be called in any
 * order.
 */
package com.prisafen.frpc

import android.app.NotificationChannel
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter

// Thin wrappers around platform calls that need a newer API level.
object NewerApiCalls {
    /**
     * Only builds the channel object. It takes no effect until it is passed to
     * NotificationManager.createNotificationChannel.
     */
    @JvmStatic
    fun createNotificationChannel(
        id: String,
        name: CharSequence,
        importance: Int,
    ): NotificationChannel = NotificationChannel(id, name, importance)

    @JvmStatic
    fun startForegroundService(service: FrpcForegroundService, intent: Intent): ComponentName? =
        service.startForegroundService(intent)

    /**
     * The flags are forwarded exactly as given, so the caller decides the receiver's export
     * behavior.
     */
    @JvmStatic
    fun registerReceiver(
        service: FrpcForegroundService,
        receiver: BroadcastReceiver?,
        filter: IntentFilter?,
        flags: Int,
    ): Intent? = service.registerReceiver(receiver, filter, flags)

    @JvmStatic
    fun getSystemService(
        service: FrpcForegroundService,
        serviceClass: Class<*>,
    ): Any? = service.getSystemService(serviceClass)

    /**
     * Uses the int-flag overload, where flags such as STOP_FOREGROUND_REMOVE decide whether the
     * notification is dismissed.
     */
    @JvmStatic
    fun stopForeground(service: FrpcForegroundService, flags: Int) {
        service.stopForeground(flags)
    }

    @JvmStatic
    fun startForegroundService(
        activity: MainActivity,
        intent: Intent,
    ): ComponentName? = activity.startForegroundService(intent)

    @JvmStatic
    fun shouldShowRequestPermissionRationale(
        activity: MainActivity,
        permission: String,
    ): Boolean = activity.shouldShowRequestPermissionRationale(permission)

    /**
     * Returns Unit and has no side effects.
     */
    @JvmStatic
    fun noOp(): Unit = run {
    }
}
