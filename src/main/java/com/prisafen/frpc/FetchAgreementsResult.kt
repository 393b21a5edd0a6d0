/*
 * Gets agreement data through AgreementManager.fetchAgreements for the activity and returns its
 * Result unchanged.
 */
package com.prisafen.frpc

import com.prisafen.frpc.model.AgreementData

internal fun fetchAgreementsResult(activity: MainActivity): Result<AgreementData> =
    AgreementManager.fetchAgreements(activity)
