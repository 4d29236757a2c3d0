/*
 * Sealed sign-in steps; NewAccountStep and SwitchStep subclass AccountStep, so an AccountStep
 * check also matches them unless they are tested first.
 */
package signin

import com.seldezo.client.accounts.BaseAccount

sealed class SignInStep {
    object DefaultStep: SignInStep()
    object CancelStep: SignInStep()
    open class AccountStep(val account: BaseAccount): SignInStep()
    class NewAccountStep(account: BaseAccount): AccountStep(account)
    class SwitchStep(private val previousAccount: BaseAccount, account: BaseAccount) : AccountStep(account)
    /**
     * Not an AccountStep, and its account may be null.
     */
    class ExistingAccountStep(val account: BaseAccount?) : SignInStep()
}
