/*
 * Backs the invite screen: it holds the form's LiveData and sends invites either from the typed
 * form or from a contact chosen in the picker. sendInvite validates the input, builds an
 * InvitePayload and hands it to InviteSender with InviteSendResultCallback. That callback logs
 * analytics and then, on the main dispatcher, shows either a mapped error or a short confirmation
 * before clearing the form. pickContact sends through InviteSendCallback instead, which reports
 * back to the picker. The inherited mutableTitle, mutableSubtitle and mutableIcon carry the
 * screen's header and status.
 */
package com.seldezo.plugininvite

import android.os.Bundle
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import com.seldezo.core.cache.IconHelper
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.plugins.PlugInViewModel
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.seldezo.client.core.analytics.BaseAnalyticsEvent
import app.ptt.addressbook.NamedItem
import contact.picker.ContactPickerStatus
import app.device.StringHelpers.EmailValidator

class InviteViewModel(environment: PlugInEnvironment, args: Bundle?): PlugInViewModel(environment, args) {
    private val disposables = CompositeDisposable()
    private val promptText = MutableLiveData<String>()
    private val userError = MutableLiveData<CharSequence?>()
    private val nameHintData = MutableLiveData<String>()
    private val destinationHintData = MutableLiveData<String>()
    private val nameInputData = MutableLiveData<String>()
    private val destinationInputData = MutableLiveData<String>()
    private val pickerTextData = MutableLiveData<String>()
    private val busyData = MutableLiveData<Boolean>()
    private val inviteEnabledData = MutableLiveData<Boolean>()
    /**
     * This value goes into every signon_link_sent event. Both setters reset it to invite_page, and
     * nothing in this class sets any other value.
     */
    private var source = "invite_page"
    override fun isDismissible(): Boolean { return true }

    val errorText: LiveData<CharSequence?> get() = userError

    val nameHint: LiveData<String> = nameHintData
    val destinationHint: LiveData<String> = destinationHintData
    val nameInput: LiveData<String> = nameInputData
    val destinationInput: LiveData<String> = destinationInputData
    val busy: LiveData<Boolean> = busyData
    val pickerText: LiveData<String> = pickerTextData

    init {
        mutableTitle.value = environment.fileSystem.getString("invite_title")
        // A null args bundle or a missing flag both fall through to the plain invite_prompt.
        promptText.value = if (args?.getBoolean("admin_first_run") == true)
            environment.fileSystem.getString("invite_prompt_first_run")
        else
            environment.fileSystem.getString("invite_prompt")
        // An empty string means "no error": hasError maps it to false, while a null error maps to
        // null.
        userError.value = ""
        nameHintData.value = environment.fileSystem.getString("invite_name_hint")
        destinationHintData.value = environment.fileSystem.getString("invite_dest_hint")
        // Nothing in this class changes these two flags after this point.
        mutableEnabled.value = false
        mutableLoading.value = true
        pickerTextData.value = environment.fileSystem.getString("invite_picker")
    }

    val prompt: LiveData<String> = promptText
    /**
     * For example, "x" maps to true, "" to false, and null (as set at the start of sendInvite) to
     * null.
     */
    val hasError = errorText.map { error -> error?.isNotEmpty() }
    /**
     * The button label is read once at construction and never updated.
     */
    val buttonText: LiveData<String> = MutableLiveData(environment.fileSystem.getString("invite_button"))

    override fun onCleared() {
        super.onCleared()
        disposables.dispose()
    }

    fun clearError() {
        environment.logger.logWarning("(InviteViewModel) clearError")
        userError.value = ""
    }

    fun createFocusListener(): View.OnFocusChangeListener {
        // Any focus change, whether gaining or losing focus, clears the error.
        return View.OnFocusChangeListener { _, _ ->
            environment.logger.logWarning("(InviteViewModel) OnFocusChangeListener")
            clearError()
        }
    }

    fun sendInvite() {
        // Each failed check below replaces this null with a message and returns before busy is
        // set.
        userError.value = null

        // A name made only of whitespace counts as empty.
        val name = nameInput.value?.trim()
        if (name.isNullOrEmpty()) {
            userError.value = environment.fileSystem.getString("invite_name_error")
            return
        }

        var destination = (destinationInput.value ?: "").trim()
        if (destination.isEmpty()) {
            userError.value = environment.fileSystem.getString("invite_destination_error")
            return
        }

        // Any '@' makes the input an email, checked as typed. Otherwise all non-digits are
        // stripped: "12-34 56" becomes "123456" and passes, but "123-45" becomes "12345" and is
        // rejected.
        if (destination.contains('@')) {
            if (!EmailValidator.checkEmailFormat(destination)) {
                userError.value = environment.fileSystem.getString("invite_error_invalid_email")
                return
            }
        } else {
            destination = destination.filter { it.isDigit() }
            if (destination.length <= 5) {
                userError.value = environment.fileSystem.getString("invite_error_invalid_phone")
                return
            }
        }

        // busy stays true until applyInviteResult resets it on either outcome.
        busyData.value = true
        mutableIcon.value = null
        mutableSubtitle.value = environment.fileSystem.getString("invite_sending")

        // With no account, the literal username fail is sent.
        val username = environment.account?.username ?: "fail"
        val network = environment.version ?: ""
        environment.logger.logWarning("(InviteViewModel) Inviting $name $destination")

        // Exactly one of key (the digits) and email is set, which the 400 error mapping relies on.
        var key: String? = null
        var email: String? = null
        if (destination.contains('@')) {
            email = destination
        } else {
            key = destination
        }

        val payload = InvitePayload(username, network, name, key, email)
        userError.value = null
        // The stripped destination is passed along so the result event can tell email from phone.
        InviteSender().send(environment, payload, InviteSendResultCallback(destination, this@InviteViewModel, payload))
    }

    fun setDestination(text: CharSequence) {
        destinationInputData.value = text.toString()
        source = "invite_page"
    }

    fun setName(text: CharSequence) {
        nameInputData.value = text.toString()
        source = "invite_page"
    }

    /**
     * A null contact, or one with neither a subtitle nor a key, completes with a failure and sends
     * nothing.
     */
    fun pickContact() {
        environment.logger.logWarning("(InviteViewModel) onPick")
        userError.value = ""
        environment.contactPicker.requestContact { contact, complete ->
            if (contact == null || (contact.getSubtitle() == null && contact.getKey() == null)) {
                val message = environment.fileSystem.getString("invite_error_unknown")
                complete(ContactPickerStatus(false, message.orEmpty()))
                return@requestContact
            }
            val username = environment.account?.username ?: "fail"
            val network = environment.version ?: ""
            // The subtitle is sent as the email, so recordSignonLinkSent and the 400 mapping treat
            // a non-null subtitle as an email.
            val payload = InvitePayload(username, network, contact.getName(), contact.getKey(), contact.getSubtitle())
            InviteSender().send(environment, payload, InviteSendCallback(this@InviteViewModel, contact, complete, payload))
        }
    }

    /**
     * Unlike InviteSendCallback, success here means a non-empty username in the response, not code
     * 200; a 200 response without a username takes the error path.
     */
    private class InviteSendResultCallback(
        private val destination: String,
        private val model: InviteViewModel,
        private val payload: InvitePayload
    ) : Function1<InviteResponse, Unit> {
        override fun invoke(response: InviteResponse) {
            val sent = response.username?.isNotEmpty() ?: false
            if (sent) {
                // Same properties and flags as recordSignonLinkSent, but the type comes from the
                // typed destination.
                val event = BaseAnalyticsEvent("signon_link_sent")
                event.putProperty("type", if (destination.contains('@')) "email" else "phone")
                event.putProperty("new_user", "0")
                event.putProperty("onboarding", "0")
                event.putProperty("admin", if (model.environment.isRecording ?: false) "1" else "0")
                event.putProperty("source", model.source)
                event.putProperty("trial_network", if (model.environment.isInForeground ?: false) "1" else "0")
                event.removeFlags(2)
                event.addFlags(4)
                model.environment.httpClient.logEvent(event)
                model.environment.logger.logWarning("(InviteViewModel) Success")
            } else {
                model.environment.logger.logDebug("(InviteViewModel) Error ${response.code}: ${response.status ?: "unknown"}")
            }

            // Setting LiveData.value needs the main thread, so the UI update runs on
            // Dispatchers.Main. Because of GlobalScope, the update is not cancelled by onCleared.
            GlobalScope.launch(Dispatchers.Main) {
                applyInviteResult(sent, response, payload, model)
            }
        }

        private suspend fun applyInviteResult(
            sent: Boolean,
            response: InviteResponse,
            payload: InvitePayload,
            model: InviteViewModel
        ) {
            if (!sent) {
                // Besides 301, this mirrors InviteSendCallback's mapping. InviteSender's local
                // codes 1 and 2 fall to else and show invite_error_unknown.
                val key = when (response.code) {
                    400 -> if (payload.email != null) "invite_error_invalid_email" else "invite_error_invalid_phone"
                    301, 500, 605 -> "invite_error_unknown"
                    1001 -> "invite_error_user_limit"
                    else -> "invite_error_unknown"
                }
                model.userError.value = model.environment.fileSystem.getString(key)
                // On failure the inputs are kept so they can be corrected; only the status and
                // busy flag are reset.
                model.mutableSubtitle.value = null
                model.busyData.value = false
            } else {
                model.mutableSubtitle.value = model.environment.fileSystem.getString("invite_sent")
                model.mutableIcon.value = IconHelper.loadDrawable("ic_accept")
                // Keep the confirmation on screen briefly before resetting the form
                delay(1000L)
                model.mutableSubtitle.value = null
                model.mutableIcon.value = null
                // Both inputs are cleared only after the pause, and busy returns to false last.
                model.destinationInputData.value = ""
                model.nameInputData.value = ""
                model.busyData.value = false
            }
        }
    }

    companion object {
        /**
         * Used for picker invites through InviteSendCallback. type is email whenever the contact
         * has a subtitle, matching how pickContact maps the subtitle into the payload.
         */
        fun recordSignonLinkSent(viewModel: InviteViewModel, invited: NamedItem) {
            val event = BaseAnalyticsEvent("signon_link_sent")
            event.putProperty("type", if (invited.getSubtitle() != null) "email" else "phone")
            event.putProperty("new_user", "0")
            event.putProperty("onboarding", "0")
            event.putProperty("admin", if (viewModel.environment.isRecording ?: false) "1" else "0")
            event.putProperty("source", viewModel.source)
            event.putProperty("trial_network", if (viewModel.environment.isInForeground ?: false) "1" else "0")
            event.removeFlags(2)
            event.addFlags(4)
            viewModel.environment.httpClient.logEvent(event)
        }
    }
}
