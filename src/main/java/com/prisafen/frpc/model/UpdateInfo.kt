/*
 * Version-check reply that UpdateChecker parses from the server's JSON body.
 */
package com.prisafen.frpc.model

data class UpdateInfo(
    val success: Boolean = false,
    val upgradeAvailable: Boolean = false,
    val latestVersion: String? = null,
    val releaseNotes: String? = null,
    val message: String? = null
)
