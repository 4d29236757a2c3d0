package settings

/**
 * Carries no arguments; SettingEntryLogger re-reads its entry on each call.
 */
interface SettingObserver {
    /** Called when a setting entry has changed. */
    fun onChanged()
}
