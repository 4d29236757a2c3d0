/*
 * Returns the signed-in client's custom status setting as a no-argument function, or null when
 * there is no client or it has no accounts.
 */
package com.seldezo.platform

import settings.SettingEntry

object AccountTokenProvider : Function0<SettingEntry<String>?> {
  override operator fun invoke(): SettingEntry<String>? {
    val client = App.client
    val token: SettingEntry<String>?
    if (client != null) {
      val accounts = client.getAccounts()
      if (accounts != null) {
        token = accounts.customStatusSetting()
        return token
      }
    }

    token = null
    return token
  }
}
