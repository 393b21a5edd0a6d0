/*
 * Holds one port mapping as Gson reads it, with every field nullable so absent keys stay null.
 * isExpired checks the status string first and then calls parseExpireTime to compare expireTime
 * with the current clock.
 */
package com.prisafen.frpc.model

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Locale

data class PortMappingRecord(
    @SerializedName("portMappingId") val portMappingId: Long? = null,
    @SerializedName("token") val token: String? = null,
    @SerializedName("serverIp") val serverIp: String? = null,
    @SerializedName("serverPort") val serverPort: Int? = null,
    @SerializedName("serverToken") val serverToken: String? = null,
    @SerializedName("localPort") val localPort: Int? = null,
    @SerializedName("protocol") val protocol: String? = null,
    @SerializedName("expireTime") val expireTime: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("httpPort") val httpPort: Int? = null,
    @SerializedName("httpsPort") val httpsPort: Int? = null,
    @SerializedName("serverDomain") val serverDomain: String? = null,
    @SerializedName("subDomain") val subDomain: String? = null,
    @SerializedName("bandwidthLimit") val bandwidthLimit: String? = null,
    @SerializedName("usedTraffic") val usedTraffic: Long? = null,
    @SerializedName("totalTraffic") val totalTraffic: Long? = null,
    @SerializedName("androidControlEnabled") val androidControlEnabled: Boolean? = null
) {
    /**
     * A null status counts as not equal, so a record with no status is never active.
     */
    fun isActive(): Boolean {
        return status.equals("ACTIVE", ignoreCase = true)
    }

    /**
     * A missing or unparseable expireTime means not expired unless the status itself says EXPIRED.
     */
    fun isExpired(): Boolean {
        if (status.equals("EXPIRED", ignoreCase = true)) return true
        val expireMs = parseExpireTime(expireTime)
        return if (expireMs != null) {
            expireMs < System.currentTimeMillis()
        } else {
            false
        }
    }

    companion object {
        fun parseExpireTime(raw: String?): Long? {
            if (raw.isNullOrBlank()) return null
            // Patterns are tried longest first, so a value with only hours and minutes makes the
            // first pattern throw and then matches the second.
            val patterns = arrayOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")
            for (pattern in patterns) {
                try {
                    val format = SimpleDateFormat(pattern, Locale.getDefault())
                    // Strict parsing rejects out-of-range fields such as month 13 instead of
                    // rolling them over; times are read in the default time zone.
                    format.isLenient = false
                    return format.parse(raw)?.time
                } catch (_: Exception) {
                    // not this format, try the next one
                }
            }
            // Reached only when no pattern parses the text.
            return null
        }
    }
}
