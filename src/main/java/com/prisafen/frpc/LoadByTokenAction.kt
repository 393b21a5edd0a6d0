/*
 * Suspending forwarder to MainActivity.loadByToken, which passes the token through unchanged.
 */
package com.prisafen.frpc

internal suspend fun loadByTokenAction(activity: MainActivity, token: String) {
    activity.loadByToken(token)
}
