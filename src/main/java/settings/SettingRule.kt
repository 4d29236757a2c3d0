/*
 * Pairs an optional entry name with a value transformation that SettingsChangeLogger applies
 * before logging.
 */
package settings

class SettingRule(val name: String?, val transformation: (Any?) -> Any?)
