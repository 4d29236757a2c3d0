/*
 * Holds an account, a sign-in context and a workflow state; each getter returns its constructor
 * argument, which may be null.
 */
package signin

import com.seldezo.client.accounts.BaseAccount
import com.seldezo.core.signin.SignInContext

class SignInRequest(private val account: BaseAccount?, private val context: SignInContext?, private val workflow: SignInState?) {
    fun getAccount(): BaseAccount? {
        return account
    }

    fun getContext(): SignInContext? {
        return context
    }

    fun getWorkflow(): SignInState? {
        return workflow
    }
}
