/*
 * Enumerates the kinds of sources a button can come from and builds a lookup from name to value.
 */
package com.seldezo.pttbuttons

enum class ButtonSourceType {
    Screen,
    Notification,
    History,
    HomeScreenWidget,
    Wearable,
    Sdk,
    Emergency,
    Hardware,
    BluetoothSpp,
    Media,
    Headset1,
    Headset2,
    Headset3,
    BluetoothLe,
    CodaWheel,
    Plantronics,
    RennoTia,
    Dellking,
    Blacklist,
    Vox,
    Overlay;

    companion object {
        /**
         * Built once from values(), keyed by the exact enum names, so byName["Vox"] finds Vox
         * while "vox" returns null.
         */
        val byName: Map<String, ButtonSourceType> = values().associateBy { it.name }
    }
}
