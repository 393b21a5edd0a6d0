/*
 * Response envelope with a success flag, an optional message and optional agreement data.
 */
package com.prisafen.frpc.model

import com.google.gson.annotations.SerializedName

data class AgreementResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: AgreementData? = null
)
