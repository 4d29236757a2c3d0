package com.seldezo.client.core

import com.seldezo.client.accounts.BaseAccount
import app.roster.ContactList
import com.seldezo.platform.buttons.RennoTiaButton
import com.seldezo.platform.buttons.BluetoothLePttButton
import com.seldezo.platform.buttons.BluetoothSppButton
import com.seldezo.platform.buttons.HardwarePttButton
import com.seldezo.platform.buttons.HeadsetButton
import com.seldezo.platform.buttons.MediaButton
import com.seldezo.platform.buttons.PlantronicsPttButton
import com.seldezo.platform.buttons.ScreenPttButton
import com.seldezo.platform.buttons.VoxPttButton
import com.seldezo.pttbuttons.ButtonHolder
import org.json.JSONObject

/**
 * Registry of push-to-talk buttons and Bluetooth devices. Devices are looked up by address string,
 * and hardware keys by keycode.
 */
interface PttButtonManager {
    var isEnabled: Boolean
    fun isSupported(): Boolean
    val state: VoxPttButton?
    val defaultKey: ScreenPttButton
    val assignments: List<MediaButton>
    val mappings: List<PlantronicsPttButton>
    val bindings: List<HardwarePttButton>
    val buttons: List<Contact>
    val groups: List<RennoTiaButton>
    val devices: List<BluetoothSppButton>
    fun loadConfig(serverConfig: JSONObject, oldPTTKey: Int)
    fun addButton(button: Contact?)
    fun removeButton(button: Contact?)
    fun isButtonAllowed(button: Contact?, checkBlacklist: Boolean): Boolean
    fun isButtonSupported(button: Contact) : Boolean
    fun isButtonAssigned(button: Contact): Boolean
    /**
     * The id is nullable, and the result is null when nothing matches.
     */
    fun getButtonById(id: String?): Contact?
    fun startScan()
    val isScanning: Boolean
    val knownDevices: List<BluetoothLePttButton>
    fun getDevice(address: String?): BluetoothLePttButton?
    fun getDeviceConfig(address: String?): BluetoothSppButton?
    /** A newly bonded device: looks for a known Bluetooth SPP button with this address to add. */
    fun registerDevice(address: String?)
    fun applyChange(change: ButtonHolder?)
    fun bindAccount(account: BaseAccount, contactList: ContactList)
    fun getController(): HeadsetButton?
    /** A newly bonded device: looks for a known Bluetooth LE button with this address to add. */
    fun connectDevice(address: String?)
    fun isListening(): Boolean
    /**
     * getKeyAssignment may return null for an unassigned keycode, while getMapping is typed
     * non-null.
     */
    fun getKeyAssignment(keycode: Int): HardwarePttButton?
    fun getMapping(keycode: Int): MediaButton
    fun canBeAssigned(button: Contact): Boolean
    fun reset()
}
