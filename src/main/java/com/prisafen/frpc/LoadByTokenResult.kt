/*
 * Delegates to CloudApiService.loadByToken and passes its Result of port mapping records through
 * unchanged.
 */
package com.prisafen.frpc

import com.prisafen.frpc.model.PortMappingRecord
import com.prisafen.frpc.service.CloudApiService

internal fun loadByTokenResult(token: String): Result<List<PortMappingRecord>> =
    CloudApiService.loadByToken(token)
