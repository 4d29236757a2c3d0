/*
 * Sealed workflow kinds; only SwitchFromType carries data, its from account.
 */
package signin

import com.seldezo.client.accounts.BaseAccount

sealed class WorkflowType {
    object ResetType: WorkflowType()
    object CancelType: WorkflowType()
    class SwitchFromType(val from: BaseAccount) : WorkflowType()
}
