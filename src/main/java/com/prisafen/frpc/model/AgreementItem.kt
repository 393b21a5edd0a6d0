/*
 * One agreement section's title and body text, both defaulting to empty strings.
 */
package com.prisafen.frpc.model

import com.google.gson.annotations.SerializedName

data class AgreementItem(
    @SerializedName("title") val title: String = "",
    @SerializedName("content") val content: String = ""
)
