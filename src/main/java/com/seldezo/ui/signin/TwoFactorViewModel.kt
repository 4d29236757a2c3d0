/*
 * Runs the two-factor sign-in screen. It restores the pending credentials and sign-in context from
 * the launch bundle and exposes LiveData for the text, the entered code, the error and the button
 * label. Sign-in attempts go through the environment handler. Submitting sets the connecting flag,
 * which EventBus codes 1 and 2 clear. A resend also clears it after five seconds, and the bus
 * subscriptions are disposed when the model is cleared.
 */
package com.seldezo.ui.signin

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import app.session.StringUtils
import com.seldezo.client.accounts.BaseAccount
import com.seldezo.client.core.packet.ChatEvent
import com.seldezo.core.SignInType
import com.seldezo.core.signin.SignInContext
import com.seldezo.platform.App
import com.seldezo.platform.ImageUtils
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.plugins.PlugInViewModel
import com.seldezo.ui.events.EventBus
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TwoFactorViewModel(environment: PlugInEnvironment, bundle: Bundle?) : PlugInViewModel(environment, bundle) {
    private val disposables = CompositeDisposable()
    private val email = MutableLiveData<String>()
    private val body = MutableLiveData<String>()
    private val userError = MutableLiveData<CharSequence>()
    private val hint = MutableLiveData<String>()
    private val code = MutableLiveData<String>()
    private val connecting = MutableLiveData<Boolean>()
    private val connected = MutableLiveData<Boolean>()
    private var signInContext: SignInContext? = null
    private var signInType: SignInType? = null
    private var username: String? = null
    private var password: String? = null

    /**
     * Bundle values are optional. With no bundle, the credentials and context stay null and
     * submissions send nothing.
     */
    init {
        if (bundle != null) {
            email.value = bundle.getString("com.seldezo.email")
            signInContext = bundle.getSerializable("com.seldezo.signInContext") as SignInContext?
            signInType = bundle.getSerializable("com.seldezo.signInType") as SignInType?
            username = bundle.getString("username")
            password = bundle.getString("password")
            bundle.getString("networkName")
        }
        mutableTitle.value = environment.fileSystem.getString("2fa_title")
        body.value = environment.fileSystem.getString("2fa_body")
        userError.value = ""
        hint.value = environment.fileSystem.getString("2fa_hint")
        code.value = ""
        mutableEnabled.value = false
        connecting.value = false
        connected.value = com.seldezo.platform.AppGlobals.getClient()?.isOnline() == true
        mutableLoading.value = true

        // Code 1 means sign-in completed: stop the spinner and enable the screen.
        EventBus.subscribeWithCode(1) {
            environment.logger.logInfo("(TwoFactorViewModel) SIGN_IN_COMPLETED")
            connecting.value = false
            mutableEnabled.value = true
        }.addTo(disposables)
        EventBus.subscribeWithCode(2) {
            environment.logger.logInfo("(TwoFactorViewModel) SIGN_IN_FAILED ${it.code}")
            // Failure code 47 clears the spinner but leaves the current error text as it is. Any
            // other code shows the message resolved for that code.
            if (it.code == 47) {

            } else {
                userError.value = App.networkFactory.getErrorMessage(it.code, environment.strings)
            }
            connecting.value = false
        }.addTo(disposables)
    }

    val userErrorData: LiveData<CharSequence> = userError
    val hintData: LiveData<String> = hint
    val codeData: LiveData<String> = code
    val connectingData: LiveData<Boolean> = connecting
    /**
     * The body text is rebuilt from email, not from body. Every %email% placeholder becomes the
     * address, and a null email inserts the literal word email.
     */
    val bodyData: LiveData<String> = email.map {
        this.environment.fileSystem.getString("2fa_body").orEmpty().replace("%email%", it ?: "email")
    }
    /**
     * Starts false, because the error is initialised to an empty string.
     */
    val hasUserErrorData: LiveData<Boolean> = userErrorData.map { it?.isNotEmpty() == true }
    /**
     * The button shows the connecting text while a request is pending and the continue text
     * otherwise.
     */
    val buttonTextData: LiveData<String> = connectingData.map {
        if (it) {
            this.environment.fileSystem.getString("status_channel_connecting").orEmpty()
        } else {
            this.environment.fileSystem.getString("button_continue").orEmpty()
        }
    }
    private val backAllowed = true
    fun submit(){
        // An empty code shows the empty-code error and resets connecting at once. A sign-in is
        // submitted only when both username and password came from the bundle.
        connecting.value = true
        if (ImageUtils.isEmpty(code.value)) {
            userError.value = environment.fileSystem.getString("2fa_code_empty")
            connecting.value = false
            return
        }
        val username = this.username
        val password = this.password
        if (username != null && password != null) {
            submitSignIn(username, password, code.value!!)
        }
    }

    fun resendCode() {
        // ShowBusyCoroutine clears connecting after five seconds whether or not a result event
        // arrives, even when there are no credentials to resend.
        connecting.value = true
        GlobalScope.launch(Dispatchers.Main) {
            ShowBusyCoroutine(this@TwoFactorViewModel).run()
        }
        environment.logger.log("resend")
        val username = this.username
        val password = this.password
        if (username != null && password != null) {
            // Posts ChatEvent 46, then signs in again with no code.
            environment.permissions?.post(ChatEvent(46, null, null, null, 1L))
            this.submitSignIn(username, password, null)
        }
    }

    fun setCode(charSequence: CharSequence) {
        code.value = charSequence.toString()
    }

    private fun submitSignIn(username: String, password: String, twoFA: String?) {
        val account = BaseAccount()
        account.username = username
        // The password passes through StringUtils.encode. The method returns without calling the
        // handler if the context or type is missing, and nothing is sent if the environment has no
        // handler.
        account.setPassword(StringUtils.encode(password))
        val signInContext = signInContext ?: return
        val signInType = signInType ?: return
        environment.handler?.signInWithTwoFactor(account, twoFA, signInType, signInContext)
    }

    override fun onCleared() {
        super.onCleared()
        // Disposing ends both EventBus subscriptions, so their callbacks stop updating this model
        // once it is cleared.
        disposables.dispose()
    }

    override fun isDismissible(): Boolean {
        return backAllowed
    }

    companion object {
        /**
         * These accessors let ShowBusyCoroutine and other callers reach private LiveData. getBusy
         * hands out the inherited enabled LiveData.
         */
        fun getConnecting(model: TwoFactorViewModel): MutableLiveData<Boolean> {
            return model.connecting
        }

        fun getBusy(model: TwoFactorViewModel): MutableLiveData<Boolean?> {
            return model.mutableEnabled
        }

        fun getUserError(model: TwoFactorViewModel): MutableLiveData<CharSequence> {
            return model.userError
        }
    }
}
