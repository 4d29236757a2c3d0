package com.seldezo.ui.addons.transform

import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner
import app.roster.NewsBotContact
import app.roster.User
import com.seldezo.client.accounts.BaseAccount
import com.seldezo.client.core.analytics.AppEvent
import com.seldezo.client.core.analytics.InternalEvent
import com.seldezo.platform.AppGlobals
import com.seldezo.ui.viewmodel.ConsumableValue

/**
 * The transform-to-team-network flow: page 0 introduces it, page 1 takes the admin's name, email,
 * company and network name, page 2 picks the contacts to invite and page 3 reports the new
 * network. The network name is checked with the server as it is typed and again on continue.
 */
class TransformFlowViewModel(val model: TransformModel) : ViewModel() {
	val title = MutableLiveData<String>()
	val pageIndex = MutableLiveData(0)
	val busy = MutableLiveData(false)
	val checking = MutableLiveData(false)
	val finished = MutableLiveData<Boolean>()
	val progressMessage = MutableLiveData<String>()
	val errorMessage = MutableLiveData<ConsumableValue<String>>()

	// Page 1 (and the shared page button)
	val subtitle = MutableLiveData<String>()
	val buttonText = MutableLiveData<String>()
	val buttonVisibility = MutableLiveData(true)
	val nameTitle = MutableLiveData<String>()
	val name = MutableLiveData<String>()
	val emailTitle = MutableLiveData<String>()
	val email = MutableLiveData<String>()
	val companyTitle = MutableLiveData<String>()
	val company = MutableLiveData<String>()
	val networkTitle = MutableLiveData<String>()
	val network = MutableLiveData<String>()
	val networkChanges = MutableLiveData<String?>()
	val networkDomain = MutableLiveData<String>()

	// Page 2
	val buttonEnabled = MutableLiveData(true)
	val emptyText = MutableLiveData<String>()
	val emptyVisible = MutableLiveData(false)
	val users = MutableLiveData<List<User>>()
	val selectedUsers = MutableLiveData<Set<User>>(emptySet())

	// Page 3
	val page3Subtitle = MutableLiveData<String>()
	val page3Info = MutableLiveData<String>()
	val page3ButtonSignInText = MutableLiveData<String>()
	val page3ButtonSignInEnabled = MutableLiveData(true)
	val page3ButtonCloseText = MutableLiveData<String>()
	val page3ButtonCloseEnabled = MutableLiveData(true)
	val subscriptionStatusHighlightRange = MutableLiveData<Pair<Int, Int>?>()
	val addressHighlightRange = MutableLiveData<Pair<Int, Int>?>()

	var selectedAccount: BaseAccount? = null
	@get:JvmName("getCheckedNetworkName")
	var networkName: String = ""
	var companyName: String = ""
	private var candidateName: String = ""
	private var timerValue: Long = 0L

	private val refreshFunction = ModelRefreshFunction(this)
	private val pageObserver = Observer<Int> { refreshFunction(it) }
	private val stringHandler = StringChangeHandler(this)
	private val networkObserver = Observer<String> { stringHandler(it) }
	private val setHandler = SetChangeHandler(this)
	private val selectionObserver = Observer<Set<User>> { setHandler(it) }
	private val busyHandler = RefreshObserver(this)
	private val busyObserver = Observer<Boolean> { busyHandler(it) }

	init {
		title.value = getString("transform_title")
		nameTitle.value = getString("transform_name")
		emailTitle.value = getString("transform_email")
		companyTitle.value = getString("transform_company")
		networkTitle.value = getString("transform_network")
		page3ButtonSignInText.value = getString("transform_sign_in")
		page3ButtonCloseText.value = getString("button_close")
		email.value = model.settings.getEmail() ?: ""
		company.value = model.settings.getCompanyName() ?: ""
		network.value = model.settings.getNetwork() ?: ""
		name.value = ""
		users.value = model.contacts.getAll().filterIsInstance<User>().filter { it.id != NewsBotContact.id }
		updateEmptyWelcomeText()
		model.loadDomain { email -> model.taskExecutor.submit { ModelActionFunction(3, this).invoke(email) } }
		pageIndex.observeForever(pageObserver)
		network.observeForever(networkObserver)
		selectedUsers.observeForever(selectionObserver)
		busy.observeForever(busyObserver)
	}

	override fun onCleared() {
		pageIndex.removeObserver(pageObserver)
		network.removeObserver(networkObserver)
		selectedUsers.removeObserver(selectionObserver)
		busy.removeObserver(busyObserver)
		model.dispose()
	}

	fun getString(key: String): String = model.getStrings()?.getString(key) ?: ""

	fun formatError(text: String): String = getString("transform_error").replace("%error%", text)

	fun titleLive(): LiveData<String> = title

	fun progressLive(): LiveData<Int> = pageIndex

	fun finishLive(): LiveData<Boolean> = finished

	fun errorLive(): LiveData<ConsumableValue<String>> = errorMessage

	fun busyLive(): LiveData<Boolean> = busy

	fun getTimerValue(): Long = timerValue

	fun setTimerValue(value: Long) {
		timerValue = value
	}

	fun getNetworkName(): String = network.value ?: ""

	fun getCandidateName(): String = candidateName

	/**
	 * Steps back one page while on the form or the contacts; the first and last pages leave the
	 * back press to the activity.
	 */
	fun handleBack(): Boolean {
		val page = pageIndex.value ?: 0
		if (page != 1 && page != 2 || busy.value == true) {
			return busy.value == true
		}
		pageIndex.value = page - 1
		return true
	}

	fun onContinue() {
		when (pageIndex.value ?: 0) {
			0 -> pageIndex.value = 1
			1 -> verifyNetwork()
		}
	}

	private fun verifyNetwork() {
		val requested = getNetworkName()
		networkName = requested
		companyName = company.value ?: ""
		checking.value = true
		progressMessage.value = getString("transform_checking_network")
		NetworkVerifier(requested, email.value ?: "").verify(VerifySuccessReference(this), VerifyErrorReference(this))
	}

	fun onVerifySuccess(name: String, network: String, adminEmail: String) {
		model.taskExecutor.submit(NetworkTakenRunnable(this, network, name))
	}

	fun onVerifyError(name: String, network: String, adminEmail: String, errorCode: String, message: String) {
		model.taskExecutor.submit(ShowErrorRunnable(this, message))
	}

	/**
	 * Form text changed: the continue button follows the fields, and the network name is checked
	 * again a second after typing stops.
	 */
	fun onStringChanged() {
		updateEnterAddressHint()
		val requested = getNetworkName()
		if (requested.isEmpty()) {
			return
		}
		candidateName = requested
		timerValue = model.session.scheduleCall(1000, NetworkLookupTask(this, model.taskExecutor), "transform network lookup")
	}

	/**
	 * A suggested name replaces the one typed when the server found the typed one taken.
	 */
	fun checkNetworkName(requested: String, suggested: String) {
		if (requested != suggested) {
			network.value = suggested
			networkChanges.value = suggested
		}
	}

	fun onUserClick(user: User) {
		val selected = selectedUsers.value ?: emptySet()
		selectedUsers.value = if (selected.contains(user)) selected - user else selected + user
	}

	fun onSetChanged() {
		if ((pageIndex.value ?: 0) != 2) {
			return
		}
		val count = selectedUsers.value?.size ?: 0
		buttonText.value = if (count == 0) getString("button_skip") else getString("transform_invite_users").replace("%count%", count.toString())
	}

	/**
	 * Creates the network and invites the selected contacts.
	 */
	fun onButtonClick() {
		busy.value = true
		progressMessage.value = getString("transform_creating_network")
		val fullName = name.value ?: ""
		NetworkInviteRequest(networkName, model.getUsername(), fullName, companyName, email.value ?: "", "",
			selectedUsers.value?.toList() ?: emptyList()).send(
			{ account, parameters, created -> onImportSuccess(account as BaseAccount, parameters, created) },
			ImportErrorFunction(this))
	}

	fun onImportSuccess(account: BaseAccount, parameters: Map<String, Any?>, created: Boolean) {
		model.analytics?.logEvent(AppEvent(InternalEvent("transformers_network_created")))
		// The new network's admin joins the stored accounts, where the page 3 sign-in finds it (findAccount).
		AppGlobals.getClient()?.accounts?.run { setAccount(account); save() }
		// Each invited contact is sent their link to the new network (the service's answer maps names to links).
		model.taskExecutor.submit { parameters.forEach { (user, link) -> model.setSetting(user, link.toString()) } }
		model.taskExecutor.submit(AccountSelectRunnable(this, account))
	}

	fun onImportError(title: String, message: String) {
		model.taskExecutor.submit(PostErrorRunnable(this, message))
	}

	/**
	 * The network exists: the page 3 texts are filled in and the flow reports completion.
	 */
	fun complete() {
		model.settings.setNetwork(networkName)
		model.settings.setAdminSignIn(selectedAccount != null)
		updateSubscriptionStatus()
		updateEnterAddressHint()
		page3ButtonSignInEnabled.value = selectedAccount != null
		updateAdminState()
	}

	fun signIn() {
		val account = selectedAccount ?: return
		model.setAccount(account)
		finished.value = true
	}

	/**
	 * While busy the page buttons are disabled.
	 */
	fun updateAdminState() {
		val idle = busy.value != true
		buttonEnabled.value = idle
		buttonVisibility.value = idle
		page3ButtonSignInEnabled.value = idle && selectedAccount != null
		page3ButtonCloseEnabled.value = idle
	}

	fun refreshModel() {
		updatePage()
	}

	private fun updatePage() {
		when (pageIndex.value ?: 0) {
			1 -> {
				subtitle.value = getString("transform_account_subtitle")
				buttonText.value = getString("button_continue")
			}
			2 -> {
				updateEmptyContactsText()
				onSetChanged()
			}
		}
	}

	fun updateEmptyWelcomeText() {
		subtitle.value = getString("transform_account_subtitle")
		buttonText.value = getString("button_continue")
	}

	fun updateEmptyContactsText() {
		val empty = users.value.isNullOrEmpty()
		emptyVisible.value = empty
		emptyText.value = if (empty) getString("transform_contacts_empty") else ""
	}

	fun updateSubscriptionStatus() {
		val text = getString("transform_success_subtitle")
		val start = text.indexOf("%network%")
		subscriptionStatusHighlightRange.value = if (start < 0) null else Pair(start, networkName.length)
		page3Subtitle.value = text.replace("%network%", networkName)
	}

	fun updateEnterAddressHint() {
		val domain = model.domain
		networkDomain.value = if (domain.isEmpty()) "" else ".$domain"
		val address = if (domain.isEmpty()) networkName else "$networkName.$domain"
		val text = getString("transform_success_info")
		val start = text.indexOf("%address%")
		addressHighlightRange.value = if (start < 0) null else Pair(start, address.length)
		page3Info.value = text.replace("%address%", address)
	}

	/**
	 * Builds the model on the signed-in account's services.
	 */
	class Factory(owner: SavedStateRegistryOwner) : AbstractSavedStateViewModelFactory(owner, null) {
		@Suppress("UNCHECKED_CAST")
		override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
			return TransformFlowViewModel(AccountViewModel(handle)) as T
		}
	}
}
