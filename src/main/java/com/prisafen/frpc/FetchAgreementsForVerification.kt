/*
 * Makes the same AgreementManager.fetchAgreements call as fetchAgreementsResult and does no
 * further checking here.
 */
package com.prisafen.frpc

import com.prisafen.frpc.model.AgreementData

internal fun fetchAgreementsForVerification(activity: MainActivity): Result<AgreementData> =
    AgreementManager.fetchAgreements(activity)
