/*
 * Describes the port-mapping reply from the server, which Gson reads in
 * CloudApiService.loadByToken.
 */
package com.prisafen.frpc.model

import com.google.gson.annotations.SerializedName

data class PortMappingResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: List<PortMappingRecord>? = null
)
