package signin

import com.seldezo.client.accounts.BaseAccount
import com.seldezo.client.core.ClientCore
import com.seldezo.core.AccountInfo
import com.seldezo.platform.AppInfo
import com.seldezo.platform.DefaultServers
import com.seldezo.ui.shifts.ShiftManagerImpl

/**
 * Represents the UI state of a sign-in workflow.
 */
class SignInState(private val session: ClientCore?, type: SignInStep) {
    /**
     * Returns `true` if the user interface should be displayed.
     */
    val isVisible: Boolean

    /**
     * Returns `true` for a new-account step.
     */
    val isNewAccount: Boolean

    /**
     * Account info for the step's account.
     */
    val settings: AccountInfo?

    /**
     * True on the default step when connected and a display name is known.
     */
    val needsName: Boolean

    /**
     * Display name for the step's account.
     */
    val displayName: String?

    /**
     * True if this workflow is switching from one account to another.
     */
    val isSwitchingAccount: Boolean

    /**
     * True if all account-related features are unavailable.
     */
    val isRestricted: Boolean

    /**
     * True if the account can be selected without asking the user for sign-in.
     */
    val skipsSignIn: Boolean

    /**
     * Returns `true` if the selected account is connected.
     */
    val isConnected: Boolean

    /**
     * Returns `true` unless the step is restricted: the sign-in screen can open without the welcome screen.
     */
    fun canSignIn(): Boolean = !isRestricted

    /**
     * A customization always wins. Otherwise the default send target is used only for an active,
     * connected account. Any other case, including a null account, gets a new DefaultServers.
     */
    private fun getSettingsFor(account: BaseAccount?): AccountInfo? {
        val customization = account?.getCustomization()
        if (customization != null) {
            return customization
        }
        return if (account?.isActive() == true && isConnected) {
            session?.getDefaultSendTarget()
        } else DefaultServers()
    }

    /**
     * Fallback order when connected: customization display name, then server name, then the
     * session's name for an active account. When disconnected, only the server name is used, which
     * may be null or empty.
     */
    private fun getDisplayNameFor(account: BaseAccount?): String? {
        if (isConnected) {
            var value = account?.getCustomization()?.getDisplayName()
            if (value.isNullOrEmpty()) {
                value = account?.getServerName()
            }
            if (!value.isNullOrEmpty()) {
                return value
            }
            if (account?.isActive() == true) {
                return session?.getDefaultSendTarget()?.getDisplayName()
            }
        }
        return account?.getServerName()
    }

    init {
        // Must be assigned first, because isRestricted and both helper functions read isConnected
        // during init.
        isConnected = session?.getDefaultSendTarget()?.isConnected() ?: false
        // NewAccountStep and SwitchStep extend AccountStep, so they take the AccountStep branch.
        // ExistingAccountStep and CancelStep are always restricted.
        isRestricted = when (type) {
            is SignInStep.DefaultStep -> AppInfo.isAppReady() || !isConnected
            is SignInStep.AccountStep -> !{
                // An account step is unrestricted only when the account is active and connected,
                // and either the app is not ready or account switching is enabled.
                if (!AppInfo.isAppReady() || session?.getAccounts()?.getAccountSwitchingEnabled()?.value == true) type.account.isActive() && isConnected
                else false
            }()
            else -> true
        }
        // CancelStep falls to the else branch and uses the session's current account.
        displayName = when (type) {
            is SignInStep.DefaultStep -> if (isConnected) session?.getDefaultSendTarget()?.getDisplayName() else null
            is SignInStep.AccountStep -> getDisplayNameFor(type.account)
            is SignInStep.ExistingAccountStep -> getDisplayNameFor(type.account)
            else -> getDisplayNameFor(session?.getAccount())
        }
        settings = when (type) {
            is SignInStep.DefaultStep -> if (isConnected) session?.getDefaultSendTarget() else null
            is SignInStep.AccountStep -> getSettingsFor(type.account)
            is SignInStep.ExistingAccountStep -> getSettingsFor(type.account)
            else -> getSettingsFor(session?.getAccount())
        }
        // Reads displayName, so it must stay after the displayName assignment.
        needsName = type is SignInStep.DefaultStep && isConnected && !displayName.isNullOrEmpty()
        skipsSignIn = AppInfo.isAppReady() || !isConnected || type is SignInStep.ExistingAccountStep
        isSwitchingAccount = type is SignInStep.SwitchStep
        // Branch order matters: NewAccountStep and SwitchStep must be tested before their parent
        // AccountStep, or they would be shadowed.
        isVisible = when (type) {
            is SignInStep.NewAccountStep -> true
            is SignInStep.SwitchStep -> {
                // Shown unless the account is known to be signed in; a null session or null value
                // keeps it visible.
                session?.getAccounts()?.getSignedIn(type.account)?.value != true
            }
            is SignInStep.AccountStep -> {
                val aInfo = session?.getAccounts()?.getSignedIn(type.account)
                // Hidden only when the account is signed in and no shift is pending.
                !(aInfo?.value == true && !ShiftManagerImpl.isPending())
            }
            else -> true
        }
        isNewAccount = type is SignInStep.NewAccountStep
    }
}
