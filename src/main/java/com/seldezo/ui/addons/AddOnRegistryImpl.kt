package com.seldezo.ui.addons

import app.events.Event

class AddOnRegistryImpl : AddOnRegistry {
    /**
     * Every read and write of this list holds its lock.
     */
    private val addOns = ArrayList<AddOn>()

    override fun getAddOnsOfType(type: AddOnType): List<AddOn> {
        synchronized(addOns) {
            // filter returns a new list, so callers iterate it without holding the lock.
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
        // Base handling runs first, then each add-on in the order it was added.
        super.setData(event)
        synchronized(addOns) {
            for (addOn in addOns) {
                addOn.setData(event)
            }
        }
    }
}
