package com.seldezo.client.accounts

import com.seldezo.client.core.ClientSession
import com.seldezo.client.core.LoginServerConnector
import com.seldezo.platform.AppStorage
import com.seldezo.ui.SeldezoBaseApplication
import org.json.JSONException
import org.json.JSONObject
import com.seldezo.client.accounts.Account
import com.seldezo.client.accounts.AccountListener
import app.roster.Contact
import app.roster.ContactList
import app.cache.RefCountedHandle
import java.io.File

/**
 * Account that keeps three flags in its settings store and its history limits in its own fields.
 * Most setters call onAccountAdded so the UI refreshes.
 */
class ManagedAccount : BaseAccount() {

    val isReadOnly: Boolean
        get() = false

    private var settings: ClientSession? = null
    private val lock = Any()

    override fun isRegistered(): Boolean = settingsStore.isReady()

    /**
     * Получить объект для доступа к настройкам учетной записи.
     */
    val settingsStore: ClientSession
        get() {
            var v: ClientSession? = settings
            // The store is fetched outside the lock. The lock only decides which instance gets
            // stored, and the first one stored wins.
            if (v == null) {
                val s = AccountRegistry.getOrCreateSettings(this)
                synchronized(lock) {
                    v = settings
                    // Another thread may have stored an instance while this one was fetching. If
                    // so, that instance is kept.
                    if (v == null) {
                        v = s
                        settings = s
                        return s
                    }
                }
            }
            // v is non-null here, either from the first read or from the read inside the lock.
            return v!!
        }

    /**
     * These three flags live in the settings store under fixed key strings. Renaming a key loses
     * the values already stored under it.
     */
    val autoSignIn: Boolean
        get() = settingsStore.getBoolean(
            "completedTransformers",
            false
        )

    override fun setAutoSignIn(value: Boolean) {
            settingsStore.putBoolean(
                "completedTransformers",
                value
            )
            // Обновить аккаунт в интерфейсе
            listener?.onAccountAdded(this)
    }

    val online: Boolean
        get() = settingsStore.getBoolean(
            "sawTransformersAdminTasks",
            false
        )

    override fun setOnline(value: Boolean) {
            settingsStore.putBoolean(
                "sawTransformersAdminTasks",
                value
            )
            // Обновить аккаунт в интерфейсе
            listener?.onAccountAdded(this)
    }

    override fun getDisplayName(): String? = settingsStore.getString(
            "transformersEmail",
            null
        )

    fun setDisplayName(value: String?) {
            settingsStore.putString(
                "transformersEmail",
                value
            )
            // Обновить аккаунт в интерфейсе
            listener?.onAccountAdded(this)
    }

    override fun getSettings(): Account.Callbacks {
        return AccountCallbacks(this)
    }

    override fun updateCustomStatus(customStatus: String): Boolean {
        val result = super.updateCustomStatus(customStatus)
        if (result) {
            listener?.onAccountAdded(this)
        }
        return result
    }

    var pictureTs: Long = 0
        private set
    var hasPicture = false
        private set
    private var pictureHandle: RefCountedHandle? = null

    /**
     * Drops only this account's own reference. Callers that got the handle from the getter still
     * hold theirs.
     */
    private fun releasePicture() {
        synchronized(lock) {
            pictureHandle?.release()
            pictureHandle = null
        }
    }

    // The getter hands out a retained reference
    var picture: RefCountedHandle?
        get() {
            synchronized(lock) {
                // Retain happens under the lock, so a concurrent setter cannot release the handle
                // between the read and the retain. Each caller must release what it receives.
                pictureHandle?.retain()
                return pictureHandle
            }
        }
        set(value) {
            synchronized(lock) {
                // The lock is reentrant, so calling releasePicture while holding it is allowed.
                releasePicture()
                pictureHandle = value
                // The account keeps its own reference, separate from the one the caller holds.
                value?.retain()
            }
        }

    val pictureFileName: String
        get() = BaseAccount.pictureKey(username, networkUrl)

    /**
     * A missing files directory or any error while checking counts as no picture.
     */
    fun updateHasPicture() {
        AppStorage.getInstance()
        val fileName = pictureFileName
        hasPicture = try {
            val filesDir = SeldezoBaseApplication.getInstance().filesDir
            if (filesDir != null) {
                File(filesDir, fileName).exists()
            } else {
                false
            }
        } catch (ignore: Throwable) {
            false
        }
    }

    /**
     * Versions of 2 or below never need an update. Otherwise, for example, version 7 with
     * pictureTs 5 returns true, and so does any version when no picture is stored.
     */
    fun needsPictureUpdate(worldVersion: Long): Boolean {
        if (worldVersion <= 2) {
            return false
        }
        if (!hasPicture) {
            return true
        }
        return pictureTs != worldVersion
    }

    var listener: AccountListener? = null

    /**
     * These defaults must match the ones in parseJson, copyFrom and clear.
     */
    var historyRetention: Int = -2
        set(value) {
            field = value
            // Обновить аккаунт в интерфейсе
            listener?.onAccountAdded(this)
        }

    var historyVoiceSize: Int = 256
        set(value) {
            field = value
            // Обновить аккаунт в интерфейсе
            listener?.onAccountAdded(this)
        }

    var historyImageSize: Int = 1000
        set(value) {
            field = value
            // Обновить аккаунт в интерфейсе
            listener?.onAccountAdded(this)
        }

    var historyAlertSize: Int = 10000
        set(value) {
            field = value
            // Обновить аккаунт в интерфейсе
            listener?.onAccountAdded(this)
        }

    var historyAdminSize: Int = 5000
        set(value) {
            field = value
            // Обновить аккаунт в интерфейсе
            listener?.onAccountAdded(this)
        }

    var historyLocationSize: Int = 10000
        set(value) {
            field = value
            // Обновить аккаунт в интерфейсе
            listener?.onAccountAdded(this)
        }

    var historyTextMessageSize: Int = 10000
        set(value) {
            field = value
            // Обновить аккаунт в интерфейсе
            listener?.onAccountAdded(this)
        }

    var historyEmergencySize: Int = 1000
        set(value) {
            field = value
            // Обновить аккаунт в интерфейсе
            listener?.onAccountAdded(this)
        }

    var defaultChannelName: String?
        get() = settingsStore.account
        set(value) {
            settingsStore.removeUser(value)
        }

    override fun setPassword(password: String): Boolean {
        val result = super.setPassword(password)
        if (result) {
            listener?.onAccountAdded(this)
        }
        return result
    }

    override fun setMdmAccount(mdm: Boolean): Boolean {
        val result = super.setMdmAccount(mdm)
        if (result) {
            listener?.onAccountAdded(this)
        }
        return result
    }

    /**
     * The three store-backed flags are copied into the JSON as well. A JSONException is swallowed,
     * and whatever was put before it stays in root.
     */
    override fun toJson(): JSONObject {
        val root = super.toJson()
        try {
            root.put("pictureTs", pictureTs)
            root.put("historyRetention", historyRetention)
            root.put("historyVoiceSize", historyVoiceSize)
            root.put("historyImageSize", historyImageSize)
            root.put("historyAlertSize", historyAlertSize)
            root.put("historyLocationSize", historyLocationSize)
            root.put("historyTextMessageSize", historyTextMessageSize)
            root.put("historyEmergencySize", historyEmergencySize)
            root.put(
                "completedTransformers",
                autoSignIn
            )
            root.put(
                "sawTransformersAdminTasks",
                online
            )
            root.put(
                "transformersEmail",
                displayName
            )

            // Direct-connect accounts omit this key, so parseJson falls back to 5000 for them.
            if (!directConnect) {
                root.put("historyAdminSize", historyAdminSize)
            }
        } catch (ignored: JSONException) {
        }
        return root
    }

    /**
     * Missing keys fall back to the field defaults. Every assignment below notifies the listener,
     * and the last three also write through to the settings store.
     */
    override fun parseJson(json: JSONObject): Boolean {
        if (!super.parseJson(json)) return false
        pictureTs = json.optLong("pictureTs")
        historyRetention = json.optInt("historyRetention", -2)
        historyVoiceSize = json.optInt("historyVoiceSize", 256)
        historyImageSize = json.optInt("historyImageSize", 1000)
        historyAlertSize = json.optInt("historyAlertSize", 10000)
        historyAdminSize = json.optInt("historyAdminSize", 5000)
        historyLocationSize = json.optInt("historyLocationSize", 10000)
        historyTextMessageSize = json.optInt("historyTextMessageSize", 10000)
        historyEmergencySize = json.optInt("historyEmergencySize", 1000)
        setAutoSignIn(json.optBoolean("completedTransformers"))
        setOnline(json.optBoolean("sawTransformersAdminTasks"))
        // optString returns an empty string for a missing key, so displayName becomes "" rather
        // than null.
        displayName = json.optString("transformersEmail")
        return true
    }

    fun setPictureData(pictureData: Array<ByteArray>?, ts: Long) {
        // This parses as (pictureData != null) != hasPicture. The same timestamp with the same
        // presence does nothing.
        if (ts != pictureTs || pictureData != null != hasPicture) {
            val fileName = pictureFileName
            val storage = AppStorage.getInstance() as AppStorage
            storage.contains2(fileName)
            storage.getBytesArray(fileName, pictureData)
            pictureTs = ts
            hasPicture = pictureData != null
            // Drops the cached handle so the getter no longer hands out the old image.
            releasePicture()
            listener?.onAccountAdded(this)
            listener?.onAccountRemoved(this)
        }
    }

    /**
     * History limits are compared only when both objects are ManagedAccount. Picture state and the
     * store-backed flags are never compared.
     */
    override fun isSameAccount(account: Account?): Boolean {
        if (!super.isSameAccount(account)) {
            return false
        }
        if (account is ManagedAccount) {
            if (historyRetention != account.historyRetention ||
                historyVoiceSize != account.historyVoiceSize ||
                historyImageSize != account.historyImageSize ||
                historyAlertSize != account.historyAlertSize ||
                historyAdminSize != account.historyAdminSize ||
                historyLocationSize != account.historyLocationSize ||
                historyTextMessageSize != account.historyTextMessageSize ||
                historyEmergencySize != account.historyEmergencySize
            ) {
                return false
            }
        }
        return true
    }

    private var contactCache: ContactList? = null

    /**
     * The list is parsed from statusJson and configJson once and reused until clearCache. Parsing
     * runs outside the lock, and if another thread cached a list first, this copy is discarded.
     */
    override fun getContact(contactName: String, match: Boolean): Contact? {
        var currentContactList = contactCache
        if (currentContactList == null) {
            // Кэш списка контактов отсутствует. Вычисляем его.
            val statusObject = toJsonStatus()
            val configObject = extras
            val contactList = ContactList()
            contactList.parseFullState(
                statusObject,
                configObject,
                null,
                directConnect,
                username,
                LoginServerConnector.getProtocolVersion(),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
            )
            // Имеем дело с возможной гонкой
            currentContactList = synchronized(lock) {
                val existingContactList = contactCache
                if (existingContactList != null) {
                    // Другой поток уже установил список в кэш. Используем его, а наш забываем.
                    existingContactList
                } else {
                    contactCache = contactList
                    contactList
                }
            }
        }
        // With match false, removeContact runs on the shared cached list, not on a copy.
        return if (match) {
            currentContactList.findContactByName(contactName)
        } else {
            currentContactList.removeContact(contactName)
        }
    }

    /**
     * A source that is not ManagedAccount resets the history limits to their defaults. Picture state is
     * never copied.
     */
    override fun copyFrom(src: Account?) {
        super.copyFrom(src)
        if (src is ManagedAccount) {
            historyRetention = src.historyRetention
            historyVoiceSize = src.historyVoiceSize
            historyImageSize = src.historyImageSize
            historyAlertSize = src.historyAlertSize
            historyAdminSize = src.historyAdminSize
            historyLocationSize = src.historyLocationSize
            historyTextMessageSize = src.historyTextMessageSize
            historyEmergencySize = src.historyEmergencySize
        } else {
            historyRetention = -2
            historyVoiceSize = 256
            historyImageSize = 1000
            historyAlertSize = 10000
            historyAdminSize = 5000
            historyLocationSize = 10000
            historyTextMessageSize = 10000
            historyEmergencySize = 1000
        }
    }

    /**
     * Resets picture state and history limits to the field defaults, then drops the picture
     * handle.
     */
    override fun clear() {
        super.clear()
        hasPicture = false
        pictureTs = 0
        historyRetention = -2
        historyVoiceSize = 256
        historyImageSize = 1000
        historyAlertSize = 10000
        historyAdminSize = 5000
        historyLocationSize = 10000
        historyTextMessageSize = 10000
        historyEmergencySize = 1000
        releasePicture()
    }

    override fun setStatusAndSolo(attributes: Int, solo: Boolean): Boolean {
        val result = super.setStatusAndSolo(attributes, solo)
        if (result) {
            listener?.onAccountAdded(this)
        }
        return result
    }

    /**
     * Because copyFrom skips pictureTs, hasPicture and the handle, the clone starts without a
     * picture.
     */
    override fun clone(): Account {
        val result = ManagedAccount()
        result.copyFrom(this)
        return result
    }

    /**
     * The next settingsStore read goes back to AccountRegistry, and the next getContact parses the
     * list again.
     */
    @Synchronized
    fun clearCache() {
        synchronized(lock) {
            settings = null
            contactCache = null
        }
    }

    override fun recordMessage(contactName: String, out: Boolean, time: Long, alreadyHeard: Int) {
        settingsStore.addMessage(contactName, out, time, alreadyHeard)
    }

    fun clearPicture() {
        synchronized(lock) {
            pictureHandle?.release()
            pictureHandle = null
        }
    }
}
