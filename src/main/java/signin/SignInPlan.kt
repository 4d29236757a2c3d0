/*
 * Decides whether a workflow needs sign-in: a switch skips it only when the from account is signed
 * in and a shift is pending.
 */
package signin

import com.seldezo.client.accounts.AccountList
import com.seldezo.client.core.ConfigStore
import com.seldezo.ui.shifts.ShiftManagerImpl

class SignInPlan(accounts: AccountList, config: ConfigStore, val type: WorkflowType) {
    /**
     * A reset also needs auto sign-in on, and any other type, including CancelType, always
     * requires sign-in.
     */
    val isSignInRequired = when(type) {
        is WorkflowType.SwitchFromType -> (!accounts.getSignedIn(type.from).value || !ShiftManagerImpl.isPending())
        is WorkflowType.ResetType -> (!accounts.getSignedIn(accounts.getCurrentAccount()).value || !config.getAutoSignIn().value || !ShiftManagerImpl.isPending())
        else -> true
    }
}
