/*
 * Supplies the storage permission state on demand; each call re-reads whether storage permission
 * is granted and whether the screen's activity should show the rationale.
 */
package com.seldezo.ui

import com.seldezo.core.Permissions
import com.seldezo.ui.contacts.HistoryDetailsViewModel

class ContactsViewModelFactory(private val screen: DetailsHistoryController) : Function0<HistoryDetailsViewModel.PermissionState>{
    override fun invoke(): HistoryDetailsViewModel.PermissionState {
        return HistoryDetailsViewModel.PermissionState(
            Permissions.hasStoragePermission(),
            Permissions.shouldShowStorageRationale(screen.activity)
        )
    }
}
