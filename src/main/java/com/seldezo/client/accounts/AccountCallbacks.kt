/*
 * Forwards account callbacks to a ManagedAccount: the password, the picture data with its version,
 * and the MDM flag go to their setters. A server config sets directConnect, stores the network's
 * host and saves the servers config.
 */
package com.seldezo.client.accounts

import app.session.StringUtils
class AccountCallbacks(private val acc: ManagedAccount) : Account.Callbacks {
    override fun onPasswordChanged(password: String) {
        acc.setPassword(password)
    }

    override fun onServerConfig(serversConfig: String?, network: String?) {
        acc.run {
            directConnect = true
            networkUrl = StringUtils.getHost(network)
            this.serversConfig = serversConfig
        }
    }

    override fun onDataReceived(maybePictureData: Array<ByteArray>?, version: Long) {
        acc.setPictureData(maybePictureData, version)
    }

    override fun onMdmChanged(mdm: Boolean) {
        acc.setMdmAccount(mdm)
    }
}
