package signin

import com.seldezo.client.accounts.BaseAccount
import app.device.TaskExecutor
import com.seldezo.client.core.ConnectCallback
import com.seldezo.core.SignInType
import com.seldezo.core.signin.SignInContext

/**
 * Provides sign-in functionality.
 */
interface SignInHost {
    /**
     * Starts a sign-in workflow.
     * @param runWhenComplete Specifies a callback to run when the workflow is complete.
     * @param workflowType Specifies workflow type.
     */
    fun startWorkflow(runWhenComplete: Runnable, workflowType: WorkflowType)

    /**
     * Starts a sign-in workflow for an account.
     * @param account The account to sign in with.
     * @param context The sign in context.
     * @param workflow The workflow state.
     */
    fun beginWorkflow(account: BaseAccount?, context: SignInContext, workflow: SignInState?)

    /**
     * Attempts to cancel the currently active sign-in process, if any.
     */
    fun cancel()

    /**
     * Cancels all operations.
     */
    fun stop()

    /**
     * True if a sign-in process is in progress.
     */
    val isBusy: Boolean

    /**
     * True if the active sign-in process may be resumed.
     */
    val canRetry: Boolean

    /**
     * True if a workflow is active.
     */
    val isActive: Boolean

    /**
     * Resumes a previously-paused workflow.
     */
    fun resume()

    /**
     * Pauses the current sign-in workflow.
     */
    fun pause()

    /**
     * Resets the sign-in state.
     */
    fun reset()

    /**
     * Switches the foreground account.
     * @param account The account to switch to.
     * @param context The sign-in context.
     */
    fun switchAccount(account: BaseAccount?, context: SignInContext)

    /**
     * The current sign-in state.
     */
    val state: Int

    /**
     * Signs in with the given credentials.
     * @param networkUrl The network address.
     * @param username The username.
     * @param passwordHash The password hash.
     * @param perishable Whether the given credentials are perishable.
     * @param allowToReconfigureNetwork Whether the network may be reconfigured.
     * @param isMdmAccount Whether it's an MDM account.
     * @param eventRunner The task executor used for calls to the handler.
     * @param eventHandler The handler of the sign-in results.
     * @param signInType The sign-in type.
     * @param context The sign-in context.
     */
    fun signIn(
        networkUrl: String?,
        username: String?,
        passwordHash: String?,
        perishable: Boolean,
        allowToReconfigureNetwork: Boolean,
        isMdmAccount: Boolean,
        eventRunner: TaskExecutor,
        eventHandler: ConnectCallback,
        signInType: SignInType,
        context: SignInContext,
    )
}
