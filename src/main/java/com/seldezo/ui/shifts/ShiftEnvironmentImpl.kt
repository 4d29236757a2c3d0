package com.seldezo.ui.shifts

import com.seldezo.client.core.clientstatus.ClientStatusListener
import com.seldezo.client.core.clientstatus.StatusListener
import com.seldezo.client.core.connection.ClientConnectionFactory
import com.seldezo.client.core.connection.ConnectionFactory
import com.seldezo.client.core.incoming.MessageEnvironment
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.TaskScheduler
import com.seldezo.ui.pickers.ProfileSaver
import com.seldezo.ui.pickers.ProfileSaverHolder

/**
 * Members of MessageEnvironment that this class does not override are forwarded to the instance
 * passed in.
 */
class ShiftEnvironmentImpl(messageEnvironment: MessageEnvironment) :
    ShiftEnvironment, MessageEnvironment by messageEnvironment {

    private val uiBridge : ProfileSaver = ProfileSaverHolder
    /**
     * Built once, with whatever client exists at construction, so analytics returns this same
     * instance even if the client is later replaced.
     */
    private val adhocsState: StatusListener = ClientStatusListener(AppGlobals.getClient())

    /**
     * Each get() reads the current client again, and yields null while there is none.
     */
    override val contactsSync get() = AppGlobals.getClient()?.adhocConversations
    override val session get() = AppGlobals.getClient()?.statusStore
    override val analytics get() = adhocsState
    /**
     * Throws NullPointerException if read while there is no client; the same applies to connection
     * and shiftManager.
     */
    override val accounts get() = AppGlobals.getClient()!!.accounts
    override val photoUploader get() = uiBridge
    override val paths get() = AppGlobals.getNetworkFactory()
    /**
     * A new factory is created on every read, bound to the client present at that moment.
     */
    override val connection: ConnectionFactory get() = ClientConnectionFactory(AppGlobals.getClient()!!)
    override val shiftManager get() = AppGlobals.getClient()!!
    override val accountProfile get() = AppGlobals.getCurrentAccount()

    override val scheduler get() = AppGlobals.getUiRunner()
    /**
     * Read on first access and then cached for the life of this object.
     */
    override val mainThread by lazy { TaskScheduler.getInstance().state }
}
