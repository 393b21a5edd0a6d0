/*
 * Suspending forwarder to MainActivity.stopTokenFrpc, so it must be called from a coroutine.
 */
package com.prisafen.frpc

internal suspend fun stopTokenFrpcAction(activity: MainActivity) {
    activity.stopTokenFrpc()
}
