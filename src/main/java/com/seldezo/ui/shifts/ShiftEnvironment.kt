package com.seldezo.ui.shifts

import app.device.TaskExecutor
import app.text2.Strings
import com.seldezo.client.accounts.AccountManager
import com.seldezo.client.core.AdhocOperations
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.ClientSession
import com.seldezo.client.core.emergency.EmergencyManager
import com.seldezo.client.core.clientstatus.StatusListener
import com.seldezo.client.core.connection.ConnectionFactory
import com.seldezo.client.core.incoming.MessageEnvironment
import com.seldezo.ui.pickers.ProfileSaver

/**
 * What ShiftController works with, beside the message environment: the signed-in client and its
 * account, the profile saver that sends the shift's name and picture, and the account's session
 * store that keeps the shift across restarts. ShiftEnvironmentImpl reads them from the running app.
 */
interface ShiftEnvironment : MessageEnvironment {
    val contactsSync: AdhocOperations?
    val session: EmergencyManager?
    val analytics: StatusListener
    val accounts: AccountManager
    val photoUploader: ProfileSaver
    val paths: Strings
    val connection: ConnectionFactory
    val shiftManager: ClientCore
    val accountProfile: ClientSession?
    val scheduler: TaskExecutor
    val mainThread: TaskExecutor
}
