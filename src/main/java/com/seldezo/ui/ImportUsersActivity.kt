/*
 * Shows address-book contacts in a sectioned, fast-scrolling list from which users can be invited,
 * with the loading work held by a helper in a UiHelperHolder. The holder is kept in
 * UiHelperHolder.instance, so a recreated activity reuses the running loader instead of starting a
 * new import. onCreate picks the helper from the intent extras, starts the import and registers
 * the activity as the helper's listener through a weak reference. The listener callbacks (loading
 * started or finished, users updated, contact updated) rebuild or refresh the list and the
 * not-found text. onDestroy detaches the listener, and only when the activity is finishing does it
 * cancel the import and drop the holder.
 */
package com.seldezo.ui

import app.analytics.trackScreen
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import app.session.ObjectArrayList
import app.ptt.addressbook.Contact
import app.ptt.addressbook.UiHelperHolder
import app.roster.ChannelWithSettings
import com.lanrinex.pocid.R
import com.lanrinex.pocid.shared.ViewIds
import com.seldezo.client.core.getAnalytics
import com.seldezo.core.Permissions
import com.seldezo.platform.App
import com.seldezo.platform.ButtonList
import com.seldezo.platform.Utils
import java.lang.ref.WeakReference
import java.text.Normalizer

class ImportUsersActivity : AddressBookActivity(), AddressBookContactPicker.UpdateListener {

    companion object {
        /**
         * The extra keys written here must match the ones read in onCreate and onContactsGranted;
         * a null channelName makes onCreate build a ContactListTab.
         */
        @JvmStatic
        fun createIntent(context: Context, isSignUp: Boolean, contactsOnSeldezo: Boolean, channelName: String?): Intent {
            val intent = Intent(context, ImportUsersActivity::class.java)
            intent.putExtra("isSignUp", isSignUp)
            intent.putExtra("contactsOnSeldezo", contactsOnSeldezo)
            intent.putExtra("name", channelName)
            return intent
        }
    }

    /**
     * Assigned near the end of onCreate, before onStartupComplete runs; every later method reaches
     * the helper through it.
     */
    private lateinit var state: UiHelperHolder
    /**
     * Set in onCreate, refreshed in onResume and onContactsGranted; it selects which not-found
     * message is shown.
     */
    private var hasContactsPermission: Boolean = false
    private var isSignUp: Boolean = false

    private fun updateListStyle() {
        val contactDivider = SeldezoBaseApplication.getInstance().createDividerDrawable(false, true, false)
        val dividerHeight = SeldezoBaseApplication.getDividerHeight()

        findViewById<ListViewEx>(ViewIds.listImportAll).let {
            it.setDivider(contactDivider)
            it.dividerHeight = dividerHeight
            // The bottom overscroll depends on orientation, so this is reapplied from
            // onPortraitChanged.
            it.setBaseBottomOverscroll(SeldezoBaseApplication.getOverscrollBottom(!isPortrait()))
        }
    }

    private fun updateNotFoundText() {
        val strings = App.getNetworkFactory()
        // Without permission the empty list is explained as a permission problem rather than as no
        // matches.
        val notFound = if (hasContactsPermission)
            strings.getString("add_contact_import_all_not_found")
        else
            strings.getString("add_contact_import_all_error_permission")

        findViewById<TextView>(ViewIds.textImportAllNotFound).text = notFound
    }

    override fun onPortraitChanged() {
        super.onPortraitChanged()
        updateListStyle()
        // Reattach the adapter so that the list rows are recreated
        val adapter = ListViews.getBaseAdapter(findViewById<ListViewEx>(ViewIds.listImportAll))
        findViewById<ListViewEx>(ViewIds.listImportAll).adapter = null
        adapter?.let { findViewById<ListViewEx>(ViewIds.listImportAll).adapter = adapter }
    }

    override fun onContactsGranted() {
        // With contactsOnSeldezo set, a grant neither records the permission nor reloads.
        if (intent.getBooleanExtra("contactsOnSeldezo", false)) {
            return
        }

        // The flag is set before reloading, so the not-found text chosen after loading reflects
        // the grant.
        hasContactsPermission = true
        state.helper.reload()
    }

    override fun onStartupComplete() {
        title = if (isSignUp)
            App.getNetworkFactory().getString("add_contact_on_sign_up_title")
        else
            App.getNetworkFactory().getString("add_contact_address_book_title")

        updateNotFoundText()
        // Rebuilds the menu so the search and Next items are added now that state is set.
        invalidateOptionsMenu()
    }

    override fun onLoadingStarted() {
        findViewById<TextView>(ViewIds.textImportAllNotFound).let {
            // Visibility is only written when it differs, which avoids redundant view updates.
            if (it.visibility != View.GONE) it.visibility = View.GONE
        }

        findViewById<ListViewEx>(ViewIds.listImportAll).let {
            if (it.visibility != View.VISIBLE) it.visibility = View.VISIBLE
        }

        val title = App.getNetworkFactory().getString("searching")
        // The searching message stays up until onLoadingFinished dismisses it through
        // onDialogDismissed.
        showMessage(title!!)
    }

    override fun onLoadingFinished() {
        updateNotFoundText()
        onDialogDismissed()
    }

    override fun onInvite(contact: Contact) {
        val client = App.getClient()
        // A missing client counts as not signed in.
        val isSignedIn = client?.isSignedIn == true

        if (!isSignedIn) {
            val loc = App.getNetworkFactory()
            val string = loc.getString("error_not_signed_in")

            showToast(string)
            // Instead of inviting, the contact's invite state is reset so its row does not stay in
            // an inviting state.
            state.helper.resetInviteState(contact, this)
        } else {
            state.helper.invite(this, contact, this)
        }
    }

    override fun onContactUpdated() {
        val listView = findViewById<ListViewEx>(ViewIds.listImportAll)
        val adapter = ListViews.getBaseAdapter(listView)
        // Only redraws the existing rows; items and sections are not rebuilt here.
        adapter?.notifyDataSetChanged()
    }

    /**
     * Rebuilds every item and section from scratch in three groups: recent users, users with
     * entries that are not already recent, then the remaining users under letter headers. Each
     * Section records its caption, the index of its header in items and its fast-scroll title.
     * Example: recent [A], users [A, B with entries; Bob, bill without] gives recent header, A,
     * all header, B, header B, Bob, bill.
     */
    override fun onUsersUpdated(users: ObjectArrayList, recentUsers: ObjectArrayList) {
        val list = findViewById<ListViewEx>(ViewIds.listImportAll)
        val textNotFound = findViewById<TextView>(ViewIds.textImportAllNotFound)
        val cache = pictureCache

        // With no list view the whole update is skipped.
        if (list != null) {
            val adapter = ListViews.getBaseAdapter(list)

            list.isFastScrollEnabled = true
            list.isFastScrollAlwaysVisible = true

            val items = ArrayList<ItemListAdapter.ListItem>(users.size)
            val sections = ArrayList<AddressBookActivity.Section>()

            val network = App.getNetworkFactory()
            val recentList = ArrayList<Contact>()
            // The recent and all sections share this short fast-scroll title, while letter
            // sections use their own letter.
            val fastScrollShortTitle = network.getString("address_book_contacts_fast_scroll_short_title")!!

            if (!recentUsers.empty()) {
                val recentCaption = network.getString("add_contact_import_recent")!!
                sections.add(AddressBookActivity.Section(recentCaption, items.size, fastScrollShortTitle))
                items += AddressBookItem(recentCaption)

                for (i in 0 until recentUsers.size) {
                    val rc = recentUsers.get(i) as Contact
                    val recentItem = AddressBookItem(rc, cache)
                    recentItem.setListener(this)
                    items += recentItem
                    recentList += rc
                }
            }

            val allCaption = network.getString("add_contact_import_seldezo")!!
            val buttonList = ButtonList()

            for (i in 0 until users.size) {
                val contact = users.get(i) as Contact
                // Only contacts with entries go into this group, and recent ones are skipped by
                // comparing ids against each recent contact, so a contact appears at most once
                // across the first two groups.
                val isSeldezoContact = contact.hasEntries()
                if (isSeldezoContact) {
                    var found: Contact? = null

                    for (r in recentList) {
                        if (r.sameIdAs(contact)) {
                            found = r
                            break
                        }
                    }

                    if (found == null) {
                        buttonList += contact
                    }
                }
            }

            if ((buttonList).isNotEmpty()) {
                sections.add(AddressBookActivity.Section(allCaption, items.size, fastScrollShortTitle))
                items += AddressBookItem(allCaption)

                for (i in 0 until buttonList.size) {
                    val user = buttonList[i] as Contact
                    val contactItem = AddressBookItem(user, cache)
                    contactItem.setListener(this)
                    items += contactItem
                }
            }

            var last: String? = ""

            for (i in 0 until users.size) {
                val item = users.get(i) as Contact
                if (!item.hasEntries()) {
                    // Contacts without entries are listed only when canShareText returns true for
                    // their key or they have at least one number; all others are dropped.
                    val isOnline = Clickify.canShareText(item.getKey(), "")
                    val phones = item.numbers

                    if (isOnline || (phones != null && !phones.empty())) {
                        val book = AddressBookItem(item, cache)
                        val name = book.title

                        val sectionTitle: String? = if (!Utils.isEmpty(name)) {
                            // A title equal to the contact's key gets "#", a title starting with a
                            // non-letter gets "&", otherwise the first letter is used, e.g. "é"
                            // becomes "E" because NFD splits off the accent and the regex removes
                            // it.
                            val shortTitle: String = if (book.contact4?.getKey() != null && name == book.contact4!!.getKey()) {
                                "#"
                            } else if (!name[0].isLetter()) {
                                "&"
                            } else {
                                // Upper-cased first letter without diacritics
                                val normalized = Normalizer.normalize(
                                    Utils.toUpperCaseLexicographically(name.take(1)),
                                    Normalizer.Form.NFD
                                )
                                Regex("\\p{InCombiningDiacriticalMarks}+").replace(normalized, "")
                            }

                            // A header is added only when the letter differs from the previous
                            // header, so "Bob" then "bill" share one "B". Users are taken in their
                            // given order, so a letter that returns after another letter gets a
                            // second header; last starts empty so the first letter always gets
                            // one.
                            if (last == shortTitle)
                                null
                            else
                                shortTitle
                        } else {
                            // A contact with an empty title gets no header and falls under the
                            // preceding group.
                            null
                        }

                        if (sectionTitle != null) {
                            sections.add(AddressBookActivity.Section(sectionTitle, items.size, sectionTitle))
                            items += AddressBookItem(sectionTitle)
                            last = sectionTitle
                        }

                        book.setListener(this)
                        items += book
                    }
                }
            }

            val sectionArray = sections.toTypedArray()
            // An existing SectionAdapter is updated in place; a new one is created only when the
            // list has none or holds another adapter type.
            val sectionAdapter = adapter as? AddressBookActivity.SectionAdapter

            if (sectionAdapter == null) {
                with(AddressBookActivity.SectionAdapter(sectionArray)) {
                    setItems(items)
                    list.adapter = this
                }
            } else {
                with(sectionAdapter) {
                    setItems(items)
                    this.sections = sectionArray
                    notifyDataSetChanged()
                }
            }

            // Headers count as items, so the list is empty only when no group produced anything.
            val isEmptyList = items.size == 0

            if (textNotFound == null) {
                // Nothing to do
            } else if (textNotFound.visibility != View.VISIBLE && isEmptyList) {
                textNotFound.visibility = View.VISIBLE
            } else if (textNotFound.visibility != View.GONE && !isEmptyList) {
                textNotFound.visibility = View.GONE
            }

            if (list.visibility != View.GONE && isEmptyList) {
                list.visibility = View.GONE
            } else if (list.visibility != View.VISIBLE && !isEmptyList) {
                list.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import_users)
        hasContactsPermission = Permissions.hasContactsPermission()
        updateListStyle()

        var state: UiHelperHolder? = null
        // A fresh start discards any holder left from an earlier screen; after recreation with
        // saved state the existing holder is reused and the import is not restarted.
        if (savedInstanceState == null) {
            UiHelperHolder.instance = null
        }

        val channelName = intent.getStringExtra("name")
        val contactsOnSeldezo = intent.getBooleanExtra("contactsOnSeldezo", false)
        isSignUp = intent.getBooleanExtra("isSignUp", false)
        state = UiHelperHolder.instance

        if (state == null) {
            state = UiHelperHolder()
            // The channel extra chooses the helper: the contact_picker_channel value, any other
            // name looked up as a channel on the client, or no name for the plain contact list.
            state.helper = if (channelName == "contact_picker_channel")
                ContactInviteFragment()
            else if (channelName != null) {
                val client = App.getClient()
                val contacts = client?.contacts
                val ch = contacts?.getByName(channelName, 1) as ChannelWithSettings?
                ContactListLoader(ch)
            } else {
                ContactListTab(isSignUp)
            }

            // The cache setting is applied before startImport so the import runs with it.
            state.helper.setUseCache(contactsOnSeldezo)
            state.helper.startImport()
        }

        // A weak reference lets the holder outlive this activity without keeping it reachable;
        // onDestroy clears it.
        state.helper.listenerRef = WeakReference(this)

        // Called after listenerRef is set so that the notification reaches this activity.
        state.helper.notifyListener()
        UiHelperHolder.instance = state
        this.state = state
        onStartupComplete()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (menu == null) {
            return true
        }

        val searchView = getToolbarController()
        // A filter kept by the helper restarts the search with that text each time the menu is
        // built.
        val saved = state.helper.filterText

        if (saved != null) {
            searchView?.startSearchWithText(saved, state.helper)
        }

        var searching = searchView != null && searchView.isSearching
        // The search item takes the next position, so Next is placed after it.
        var order = menu.size()

        if (!searching) {
            menu.add(0, R.id.menu_search_user, order, App.getNetworkFactory().getString("search_in_users")).apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                addActionBarItem(this, false, true, "ic_search")
            }

            order++
        }

        if (isSignUp) {
            menu.add(0, R.id.menu_next, order, "Next").apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }

        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener is detached on every destroy, while the import is cancelled and the holder
        // dropped only when finishing, so a rotation keeps the loader running.
        state.helper.listenerRef.clear()

        if (isFinishing) {
            state.helper.cancelImport()
            UiHelperHolder.instance = null
        }

        // Removes a searching message that may still be shown.
        onDialogDismissed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.menu_search_user -> {
                val searchView = getToolbarController() ?: return false

                if (searchView.startSearch(state.helper)) {
                    this.invalidateOptionsMenu()
                }

                // Returns false even when the search started.
                return false
            }

            // Home finishes only when shouldCloseOnBack did not consume it by closing the search.
            android.R.id.home -> if (!shouldCloseOnBack()) {
                finish()
            }

            R.id.menu_next -> finish()

            else -> return false
        }

        return true
    }


    override fun onPause() {
        super.onPause()

        if (isFinishing) {
            KeyboardUtils.hideKeyboard(this)
        }
    }

    override fun onResume() {
        super.onResume()

        getAnalytics().trackScreen("/ImportAddressBook")

        val contactsPermission = Permissions.hasContactsPermission()
        // Reloads only when permission changed from denied to granted while away; a permission
        // that was already held does not trigger a reload.
        if (hasContactsPermission != contactsPermission && contactsPermission) {
            state.helper.reload()
        }

        hasContactsPermission = contactsPermission
        if (!hasContactsPermission) {
            // Runs on every resume while permission is missing.
            requestUserAuthentication(true, 16, null)
        }
    }

    /**
     * Returns true when back only closed the search; otherwise a running import is cancelled and
     * false lets back proceed.
     */
    override fun shouldCloseOnBack(): Boolean {
        val searchView = getToolbarController()

        if (searchView == null || !searchView.isSearching) {
            if (state.helper.isImporting()) {
                state.helper.cancelImport()
            }

            return false
        }

        searchView.startSearch(null)
        // Clears the helper's saved filter, so onCreateOptionsMenu does not restart the search.
        state.helper.clearFilterText(null)

        this.invalidateOptionsMenu();
        return true;
    }
}
