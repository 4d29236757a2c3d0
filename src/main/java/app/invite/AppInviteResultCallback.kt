/*
 * Receives an app-invite lookup result, disconnects the API client and records that the deep link
 * was checked. It then routes any deep link found, as a Uri, to the invite handler.
 */
package app.invite

import android.app.Activity
import android.net.Uri
import com.google.android.gms.appinvite.AppInviteInvitationResult
import com.google.android.gms.appinvite.AppInviteReferral
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.ResultCallback
import com.seldezo.client.core.ConfigStore

@Suppress("DEPRECATION")
class AppInviteResultCallback(
    private val client: GoogleApiClient,
    private val settings: ConfigStore,
    private val activity: Activity
) : ResultCallback<Result> {

    override fun onResult(result: Result) {
        val invitationResult = result as AppInviteInvitationResult
        client.disconnect()
        // Set before the early returns below, so the flag is stored even when the invitation
        // carries no deep link.
        settings.setBooleanValue("hasDeepLinkBeenChecked", true)
        val invitationId =
            AppInviteReferral.getDeepLink(invitationResult.getInvitationIntent()) ?: return
        val uri = Uri.parse(invitationId) ?: return
        InviteHandler.LinkRouter.handleSeldezoUri(uri, activity)
    }
}
