/*
 * Delegates to UpdateChecker.checkForUpdates, so failures arrive inside the returned Result
 * instead of being thrown.
 */
package com.prisafen.frpc

import com.prisafen.frpc.model.UpdateInfo
import com.prisafen.frpc.service.UpdateChecker

internal fun checkForUpdatesResult(currentVersion: String): Result<UpdateInfo> =
    UpdateChecker.checkForUpdates(currentVersion)
