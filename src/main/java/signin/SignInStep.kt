package signin

import com.seldezo.client.accounts.Account2

/**
 * Subclasses of AccountStep must come before AccountStep in any `when` over steps.
 */
sealed class SignInStep {
    object DefaultStep: SignInStep()
    object CancelStep: SignInStep()
    open class AccountStep(val account: Account2): SignInStep()
    class NewAccountStep(account: Account2): AccountStep(account)
    class SwitchStep(private val previousAccount: Account2, account: Account2) : AccountStep(account)
    class ExistingAccountStep(val account: Account2?) : SignInStep()
}
