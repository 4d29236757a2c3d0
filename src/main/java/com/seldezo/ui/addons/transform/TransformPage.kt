/*
 * Drives a page that lists users with check marks and an action button, fed by
 * TransformFlowViewModel's LiveData. A change to users or selectedUsers only raises a request
 * flag. populateList and updateSelection act on that flag only while the page is active and the
 * activity is resumed, and then clear it. Work that was skipped while hidden therefore runs later,
 * from scheduleKeyboardHide or onDetached. Row taps reach selectItem through
 * PageItemClickListener.
 */
package com.seldezo.ui.addons.transform

import android.view.View
import android.widget.Button
import android.widget.ListView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.lanrinex.pocid.R
import com.seldezo.ui.ContactRow
import com.seldezo.ui.ContactRowView
import com.seldezo.ui.ItemListAdapter
import com.seldezo.ui.SeldezoActivityBase
import com.seldezo.ui.SeldezoBaseApplication
import com.seldezo.ui.viewmodel.TextBindings
import app.roster.User

internal class TransformPage(
    activity: SeldezoActivityBase,
    view: View,
    model: TransformFlowViewModel
) : TransformPageBase(activity, view, model) {
    // Set when the list must be rebuilt; handled once the page is active and the activity is resumed
    private val populateRequested = MutableLiveData<Boolean>()
    // Set when the check marks of the listed users must be refreshed
    private val selectionRequested = MutableLiveData<Boolean>()
    /**
     * Created in bind. Before that, populateList still clears its flags but fills nothing.
     */
    private var adapter: ItemListAdapter? = null

    init {
        TextBindings.bindText(activity, findControl(R.id.page2Button), model.buttonText, model.buttonEnabled)
        TextBindings.bindText(activity, findControl(R.id.page2EmptyText), model.emptyText, null, model.emptyVisible)
        model.users.observe(activity, ContactsObserver(populateRequested))
        model.selectedUsers.observe(activity, ContactsObserver(selectionRequested))
        model.busy.observe(activity, Observer { v: Any? -> setBusy(v as Boolean) })
        model.progressMessage.observe(activity, Observer { updateProgressMessage() })
        // Clearing a flag inside populateList or updateSelection fires these observers again. That
        // nested call returns at once because the flag is no longer true.
        populateRequested.observe(activity, RequestObserver { populateList() })
        selectionRequested.observe(activity, RequestObserver { updateSelection() })
    }

    override fun getProgressMessage(): String? {
        return model.progressMessage.value as String?
    }

    fun selectItem(position: Int) {
        val item = adapter?.items?.get(position)
        // Rows that are not ContactRowView, or whose contact is not a User, are ignored.
        val user = (item as? ContactRowView)?.contact as? User
        if (user != null) {
            model.onUserClick(user)
        }
    }

    /**
     * Runs any pending rebuild and re-marking before the base behaviour.
     */
    override fun scheduleKeyboardHide() {
        populateList()
        updateSelection()
        super.scheduleKeyboardHide()
    }

    private fun updateSelection() {
        if (isActive && (selectionRequested.value as? Boolean) == true && activityRef.get()?.isResumed() == true) {
            val list = findControl(R.id.page2Users) as ListView
            // Cleared before the loop, so a change raised while it runs requests another pass.
            selectionRequested.value = false
            adapter?.items?.let { items ->
                items.forEachIndexed { i, item ->
                    val c = (item as? ContactRowView)?.contact as? User
                    if (c != null) {
                        // Maps an adapter index to a visible child. With 1 header and
                        // firstVisiblePosition 3, index 5 gives child 3. Rows scrolled above the
                        // top get a null view, so only their item state changes.
                        val view = if (i >= list.firstVisiblePosition) list.getChildAt(i + list.headerViewsCount - list.firstVisiblePosition) else null
                        (item as? ContactRowView)?.setChecked2(model.selectedUsers.value?.contains(c) ?: false, view)
                    }
                }
            }
        }
    }

    private fun populateList() {
        if (isActive && (populateRequested.value as? Boolean) == true && activityRef.get()?.isResumed() == true) {
            populateRequested.value = false
            // The rebuild applies selectedUsers itself, so a pending selection request is dropped.
            selectionRequested.value = false
            val items = arrayListOf<ContactRowView>()
            model.users.value?.forEach {
                val item = ContactRowView()
                item.setContact(it, ContactRow.ContactViewMode.CONTACT_LIST, true, activityRef.get()?.isLightTheme() ?: false)
                item.setOnline(true)
                item.setChecked2(model.selectedUsers.value?.contains(it) ?: false, null)
                items.add(item)
            }
            // Sorted after the check marks are set, so each row keeps its own state.
            items.sortWith(ContactRow.createSearchAdapter(true))
            adapter?.setItems(items)
            adapter?.notifyDataSetChanged()
        }
    }

    override fun bind() {
        (findControl(R.id.page2Button) as Button).setOnClickListener { model.onButtonClick() }
        adapter = ItemListAdapter()
        val list: ListView = findControl(R.id.page2Users) as ListView
        list.setDivider(SeldezoBaseApplication.getInstance().createDividerDrawable(false, true, true))
        list.dividerHeight = SeldezoBaseApplication.getDividerHeight()
        list.adapter = adapter
        list.onItemClickListener = PageItemClickListener(this)
    }

    /**
     * Retries a rebuild that was skipped earlier.
     */
    override fun onDetached() {
        populateList()
    }

    /**
     * Any change, including to null, raises the request; the value itself is not used.
     */
    private class ContactsObserver(private val request: MutableLiveData<Boolean>) : Observer<Any?> {
        override fun onChanged(value: Any?) {
            request.value = true
        }
    }

    private class RequestObserver(private val action: () -> Unit) : Observer<Any?> {
        override fun onChanged(value: Any?) {
            action()
        }
    }
}
