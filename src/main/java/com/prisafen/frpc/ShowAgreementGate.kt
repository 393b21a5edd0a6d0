/*
 * Loads the agreements off the main thread and closes the loading dialog. It then shows the
 * agreement dialog, or an error dialog if neither fresh nor cached agreements exist.
 */
package com.prisafen.frpc

import androidx.appcompat.app.AlertDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun showAgreementGate(activity: MainActivity, loadingDialog: AlertDialog) {
    // The fetch runs on the IO dispatcher, and the code below resumes on the caller's context.
    val result = withContext(Dispatchers.IO) {
        AgreementManager.fetchAgreements(activity)
    }
    loadingDialog.dismiss()
    // Skips all dialogs when the activity is finishing or destroyed.
    if (activity.isFinishing || activity.isDestroyed) {
        return
    }
    if (result.isSuccess) {
        activity.showAgreementDialog(result.getOrThrow())
    } else {
        // Fall back to the last cached agreements when fetching fails
        val cached = AgreementManager.getCachedAgreements(activity)
        if (cached != null) {
            activity.showAgreementDialog(cached)
        } else {
            activity.showAgreementErrorDialog()
        }
    }
}
