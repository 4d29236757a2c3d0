/*
 * Exposes the running client's account, contacts, config and settings to the transform flow
 * through TransformModel, reading everything through AppGlobals and keeping view state in a
 * SavedStateHandle. At construction it takes a snapshot of the client's current account into
 * accountStore and seeds ScopeHolder from signInState's account id. setSelectedAccount then keeps
 * the field, ScopeHolder and signInState in step with the chosen account's host. setListener
 * registers an ItemActions bridge with the application so client events run refreshAccountState,
 * and clearError removes that bridge. setAccount disconnects the client and relaunches the launch
 * activity with a sign-in scope extra.
 */
package com.seldezo.ui.addons.transform

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import com.seldezo.client.accounts.BaseAccount
import app.device.TaskExecutor
import app.events.Event
import app.roster.ContactList
import com.seldezo.client.accounts.ClientAccount
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.UserInfoCommand
import com.seldezo.client.core.analytics.Analytics
import com.seldezo.core.Session
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.ServerConfig
import com.seldezo.platform.TaskScheduler
import com.seldezo.ui.ItemActions
import com.seldezo.ui.SeldezoBaseApplication
import com.seldezo.ui.viewmodel.ViewModelImpl

internal class AccountViewModel(private val handle: SavedStateHandle) : ViewModelImpl(), TransformModel {
   /**
    * Account picked through setSelectedAccount; while null, getSelectedAccount falls back to the
    * client's accounts, keyed by ScopeHolder's scope.
    */
   private var account: BaseAccount? = null
   /**
    * Snapshot of the client's account, refreshed whenever refreshAccountState sees a different
    * account; comparing against it is how an account switch is noticed.
    */
   private val accountStore = ClientAccount()
   /**
    * Kept so clearError can remove the same instance that setListener registered.
    */
   private var eventListener: ItemActions? = null
   /**
    * The supplier dereferences the current account with !!, so a current account must exist
    * whenever the supplier is invoked.
    */
   private val signInState = AccountTransformSettings { AppGlobals.getCurrentAccount()!! }
   private val client: ConfigStore

   init {
      val clientCore = AppGlobals.getClient()
      // With no client, copyFrom receives null.
      accountStore.copyFrom(if (clientCore == null) null else clientCore.getAccount())
      // Seeding the shared scope here lets getSelectedAccount resolve an account before any
      // selection is made.
      ScopeHolder.setCurrentScope(signInState.getAccountId())
      client = AppGlobals.getConfig()
   }

   override fun setAccount(account: BaseAccount) {
      val client = AppGlobals.getClient()
      client?.disconnect()
      // Once disconnected, the old account is left and the main screen's pages follow (event 72): it shows the accounts,
      // where the scope's account signs in.
      client?.runWhenReady { client.clearAccount(null, null, null); client.postEvent(Event(72)) }
      // The client's sign-in request flag and extras are reset before the relaunch.
      AppGlobals.getClient()?.setSignInRequested(false)
      AppGlobals.getClient()?.setSignInExtras(null)
      val launchIntent = AppGlobals.getLaunchIntent()
      val intent = Intent()
      // Action and component are copied from the launch intent; without one, both stay null.
      intent.setAction(if (launchIntent == null) null else launchIntent.getAction())
      intent.setComponent(if (launchIntent == null) null else launchIntent.getComponent())
      val extras: Bundle?
      if (launchIntent == null) {
         extras = null
      } else {
         extras = launchIntent.getExtras()
      }

      // The launch extras go in first, with an empty Bundle when there are none, so the sign-in
      // scope put next wins over any key of the same name.
      intent.putExtras(if (extras == null) Bundle() else extras)
      intent.putExtra("com.seldezo.SignInScope", TransformSignInPolicy(account))
      // 67108864 is Intent.FLAG_ACTIVITY_CLEAR_TOP
      intent.setFlags(if (launchIntent == null) 67108864 else launchIntent.getFlags())
      // Started from the application context, not from an activity.
      AppGlobals.getAppContext().startActivity(intent)
   }

   override fun <T> createLiveData(id: String, initialValue: T): MutableLiveData<T> {
      // initialValue is used only when the handle holds no value for id yet.
      val liveData = handle.getLiveData(id, initialValue)
      return liveData
   }

   /**
    * Takes the contact named name out of the client's contact list and, when one was found, sends
    * it text; with no client or no match nothing is sent.
    */
   override fun setSetting(name: String, text: String) {
      val client = AppGlobals.getClient()
      if (client != null) {
         val contact = client.contacts.removeContact(name)
         if (contact != null) {
            client.sendTextToUser(contact, text, null)
         }
      }
   }

   override fun <T> getLiveData(id: String): MutableLiveData<T> {
      return handle.getLiveData(id)
   }

   override fun setListener(events: TransformEvents?) {
      // A null listener is ignored and leaves any earlier bridge registered.
      events ?: return
      eventListener = object : ItemActions {
         override fun refresh() {
            AccountViewModel.Companion.refreshAccountState(this@AccountViewModel, events)
         }

         override fun close2() {
            events.onCompleted()
         }

         override fun setData(event: Event) {
            when (event.getType2()) {
               // These event types re-check the account, type 7 reports failure, and all other
               // types are ignored.
               0, 1, 21, 22, 23, 24, 54 -> AccountViewModel.Companion.refreshAccountState(this@AccountViewModel, events)
               7 -> events.onFailed()
            }
         }
      }
      // Stays registered until clearError removes it.
      SeldezoBaseApplication.addListener(eventListener)
   }

   override val taskExecutor: TaskExecutor get() {
      return AppGlobals.getUiRunner()
   }

   override val config: ConfigStore get() {
      return client
   }

   override val analytics: Analytics get() {
      return com.seldezo.client.core.Analytics.getAnalytics()
   }

   override fun findAccount(account: BaseAccount): BaseAccount? {
      // Null without a client or accounts list, so the check below returns null in that case as
      // well.
      val contained: Boolean? = AppGlobals.getClient()?.getAccounts()?.contains(account)
      if (contained != true) {
         return null
      }
      // Null also when the stored match is not a BaseAccount.
      return AppGlobals.getClient()?.getAccounts()?.findAccount(account) as? BaseAccount
   }

   override fun setSelectedAccount(account: BaseAccount?) {
      this.account = account
      // A null account clears the scope, the sign-in account id and the network together.
      ScopeHolder.setCurrentScope(if (account == null) null else account.getHost())
      signInState.setAccountId(if (account == null) null else account.getHost())
      signInState.setNetwork(if (account == null) null else account.getCustomization()?.getCountry())
   }

   /**
    * The suffix of a team network's address: the domain that ServerConfig.normalizeServer gives a network's short name,
    * as the new network's account is stored (e.g. "teamradio.example").
    */
   override val domain: String get() {
      // Returns an empty string when the normalized server has no parsable host.
      val host = Uri.parse(ServerConfig.normalizeServer("network")).host ?: return ""
      // With no dot in the host, indexOf gives -1 and the whole host is returned.
      return host.substring(host.indexOf('.') + 1)
   }

   fun getDisplayName(): String {
      val client = AppGlobals.getClient()
      val current = if (client == null) null else client.getAccount()
      val channel = if (current == null) null else current.getCurrentChannel()
      val description: String?
      if (channel == null) {
         description = null
      } else {
         description = channel.getDescription()
      }

      // Falls back to the username when there is no current channel or its description is empty.
      return if (description != null && description.length > 0) description else this.getUsername()
   }

   override val activeAccount: BaseAccount? get() {
      val client = AppGlobals.getClient()
      val accounts = if (client == null) null else client.getAccounts()
      if (accounts == null) {
         return null
      }
      val client2 = AppGlobals.getClient()
      // Looks up the client's current account in its accounts list; a failed cast also gives null.
      return accounts.findAccount(if (client2 == null) null else client2.getAccount()) as? BaseAccount
   }

   override fun getUsername(): String {
      val client = AppGlobals.getClient()
      val current = if (client == null) null else client.getAccount()
      val username = if (current == null) null else current.getUsername()
      val result: String
      // An empty string stands in when there is no client, account or username.
      if (username == null) {
         result = ""
      } else {
         result = username
      }

      return result
   }

   override val session: Session get() {
      return TaskScheduler.get()
   }

   override fun clearError() {
      // After this, client events no longer reach the TransformEvents passed to setListener.
      SeldezoBaseApplication.removeListener(eventListener)
      eventListener = null
   }

   override val contacts: ContactList get() {
      val client = AppGlobals.getClient()
      // With no client, a new empty ContactList is returned instead of null.
      return if (client == null) ContactList() else client.getContacts()
   }

   override val settings: TransformSettings get() {
      return signInState
   }

   override fun loadDomain(cb: (String) -> Unit) {
      val client = AppGlobals.getClient()
      // Builds the request from the display name; the callback goes through UserInfoEmailRunnable,
      // so cb runs only if the info has loaded.
      val cmd = UserInfoCommand(client, getDisplayName())
      cmd.execute(null, UserInfoEmailRunnable(cmd, cb))
   }

   override fun getSelectedAccount(): BaseAccount? {
      var current: BaseAccount? = account
      if (current == null) {
         val client = AppGlobals.getClient()
         val accounts = if (client == null) null else client.getAccounts()
         // A null scope becomes the empty key.
         current = if (accounts == null) null else accounts.get(ScopeHolder.getCurrentScope() ?: "") as? BaseAccount
      }

      return current
   }

   private class UserInfoEmailRunnable internal constructor(cmd: UserInfoCommand, callback: (String) -> Unit) : Runnable {
      private val callback: Function1<String, Unit>

      private val info: UserInfoCommand

      init {
         info = cmd
         this.callback = callback
      }

      public override fun run() {
         // If the info has not loaded, the callback is skipped without any other signal.
         if (info.isInfoLoaded()) {
            val email = info.getEmail()
            this.callback.invoke(email)
         }
      }
   }

   companion object {
      private fun refreshAccountState(model: AccountViewModel, events: TransformEvents) {
         val client = AppGlobals.getClient()
         val current = if (client == null) null else client.getAccount()
         // Nothing happens while the account is unchanged.
         if (!model.accountStore.isSameAccount(current)) {
            val wasEnabled = model.accountStore.isEnabledForCalls()
            model.accountStore.copyFrom(current)
            // wasEnabled is read before copyFrom, so onCancelled fires only when the replaced
            // account was enabled for calls.
            if (wasEnabled) {
               events.onCancelled()
            }
         }
      }
   }
}
