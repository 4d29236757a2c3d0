package signin

import com.seldezo.client.accounts.Account2

/**
 * SwitchFromType carries the account being left; the other types are singletons.
 */
sealed class WorkflowType {
    object ResetType: WorkflowType()
    object CancelType: WorkflowType()
    class SwitchFromType(val from: Account2) : WorkflowType()
}
