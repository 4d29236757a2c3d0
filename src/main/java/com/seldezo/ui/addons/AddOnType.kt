/*
 * Kinds of add-on, used by the registry to select add-ons by type.
 */
package com.seldezo.ui.addons

enum class AddOnType {
    ProfileButton,
    SettingsItem,
    AutoLaunch,
    PersistentNotification
}
