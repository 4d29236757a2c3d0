/*
 * Keeps add-ons in a lock-guarded list. Each data event is handled by the registry first and then
 * passed to every registered add-on, while the other item actions are only delegated to
 * ItemActionsHelper.
 */
package com.seldezo.ui.addons

import app.events.Event
import com.seldezo.ui.ItemActionsHelper

class AddOnRegistryImpl : AddOnRegistry {
    private val addOns = ArrayList<AddOn>()

    /**
     * Returns a new filtered list built under the lock, so callers can iterate it while add-ons
     * are added or removed; it is empty when none match.
     */
    override fun getAddOnsOfType(type: AddOnType): List<AddOn> {
        synchronized(addOns) {
            return addOns.filter { it.type == type }
        }
    }

    override fun addAddOn(addOn: AddOn) {
        synchronized(addOns) {
            addOns.add(addOn)
        }
    }

    override fun removeAddOn(addOn: AddOn) {
        synchronized(addOns) {
            addOns.remove(addOn)
        }
    }

    override fun setData(event: Event) {
        ItemActionsHelper.setItemData(this, event)
        synchronized(addOns) {
            for (addOn in addOns) {
                addOn.setData(event)
            }
        }
    }

    override fun close2() = ItemActionsHelper.clickItem(this)

    override fun reset() = ItemActionsHelper.selectItem(this)

    override fun setActive2(value: Boolean) = ItemActionsHelper.setItemFlag(this, value)

    override fun setText2(text: String?) = ItemActionsHelper.setItemText(this, text)

    override fun refresh() = ItemActionsHelper.refreshItem(this)

    override fun onShown() = ItemActionsHelper.resetItem(this)
}
