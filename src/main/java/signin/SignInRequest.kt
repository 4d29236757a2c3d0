package signin

import com.seldezo.client.accounts.Account2
import com.seldezo.core.signin.SignInContext

/**
 * Immutable holder for the beginWorkflow arguments; every field may be null.
 */
class SignInRequest(private val account: Account2?, private val context: SignInContext?, private val workflow: SignInState?) {
    fun getAccount(): Account2? {
        return account
    }

    fun getContext(): SignInContext? {
        return context
    }

    fun getWorkflow(): SignInState? {
        return workflow
    }
}
