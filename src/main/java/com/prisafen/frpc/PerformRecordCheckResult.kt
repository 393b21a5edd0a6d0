/*
 * Makes the same CloudApiService.loadByToken call as loadByTokenResult and returns that Result
 * unchanged.
 */
package com.prisafen.frpc

import com.prisafen.frpc.model.PortMappingRecord
import com.prisafen.frpc.service.CloudApiService

internal fun performRecordCheckResult(token: String): Result<List<PortMappingRecord>> =
    CloudApiService.loadByToken(token)
