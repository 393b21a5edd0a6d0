/*
 * Gson-mapped agreement payload with a version, an update time and optional terms and privacy
 * sections.
 */
package com.prisafen.frpc.model

import com.google.gson.annotations.SerializedName

data class AgreementData(
    @SerializedName("version") val version: String = "",
    @SerializedName("updatedAt") val updatedAt: String = "",
    @SerializedName("terms") val terms: AgreementItem? = null,
    @SerializedName("privacy") val privacy: AgreementItem? = null
)
