package com.seldezo.ui.settingsmodel

/**
 * Callbacks a settings screen's view model registers with its environment. Every callback does
 * nothing by default, so a listener overrides only those it needs.
 */
interface ScreenListener {

    fun onFileAttachmentConfigChanged() {}

    fun onBackgroundColorChanged() {}

    fun onConeChanged() {}

    fun onContactsChanged() {}

    fun onThemePreferencesChanged() {}

    fun onLanguagesUpdated() {}

    fun onEnvironmentChanged() {}

    fun onStatusChanged() {}

    fun onCreate() {}

    fun onStart() {}

    fun onShown() {}

    fun onResume() {}

    fun onResumed() {}

    fun onHidden() {}

    fun onStop() {}
}
