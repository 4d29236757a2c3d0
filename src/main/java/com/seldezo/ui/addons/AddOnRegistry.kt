/*
 * Holds add-ons for lookup by type and receives item actions itself.
 */
package com.seldezo.ui.addons

import com.seldezo.ui.ItemActions

interface AddOnRegistry : ItemActions {
    fun getAddOnsOfType(type: AddOnType): List<AddOn>

    fun addAddOn(addOn: AddOn)

    fun removeAddOn(addOn: AddOn)
}
