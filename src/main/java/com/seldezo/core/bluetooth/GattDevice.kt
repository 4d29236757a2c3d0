/*
 * Models one GATT device entry: name, uuid, address, three flags and a click type chosen from a
 * number at construction. hasMatchingService and matchesAddress expand stored values with
 * BleUtils.toFullUuid before comparing them ignoring case. equals and hashCode ignore case in the
 * three strings and skip the mutable index. The companion lazily builds two shared comparators
 * that accept a GattDevice or a plain String, so a name can be matched directly against devices.
 */
package com.seldezo.core.bluetooth

import android.annotation.TargetApi
import android.bluetooth.BluetoothGattService
import app.device.ObjectComparator
import app.device.StringHelpers

@TargetApi(18)
class GattDevice(name: String, uuid: String, address: String, clickTypeNumber: Int, enabled: Boolean, primary: Boolean, secure: Boolean) {

    val type: ClickType
    /**
     * Because it is mutable and outside equals and hashCode, changing it never moves an entry in a
     * hash set or map.
     */
    var index: Int = 0

    private val name: String
    private val uuid: String
    private val address: String
    private val enabled: Boolean
    private val primary: Boolean
    private val secure: Boolean

    /**
     * Returns true at the first non-battery service whose UUID equals the expanded stored uuid
     * ignoring case; an empty list gives false.
     */
    fun hasMatchingService(services: List<BluetoothGattService>): Boolean {
        for (service in services) {
            // Skip the standard battery service
            if (service.uuid.toString().equals("0000180F-0000-1000-8000-00805F9B34FB", ignoreCase = true)) {
                continue
            }
            if (BleUtils.toFullUuid(uuid).equals(service.getUuid().toString(), ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    init {
        this.name = name
        this.uuid = uuid
        this.address = address
        this.enabled = enabled
        this.primary = primary
        this.secure = secure
        // 11 selects Toggle and 12 selects Special; any other value, zero or negative included,
        // gives Normal.
        when (clickTypeNumber) {
            11 -> {
                this.type = ClickType.Toggle
            }
            12 -> {
                this.type = ClickType.Special
            }
            else -> {
                this.type = ClickType.Normal
            }
        }
    }

    fun getName(): String {
        return name
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    fun getAddress(): String {
        return address
    }

    fun getUuid(): String {
        return uuid
    }

    fun isPrimary(): Boolean {
        return primary
    }

    fun isSecure(): Boolean {
        return secure
    }

    fun isFaceDevice(): Boolean {
        return this.uuid == "127FACE1-CB21-11E5-93D0-0002A5D5C51B"
    }

    /**
     * Null or empty input gives false; otherwise the stored address is expanded by
     * BleUtils.toFullUuid and compared with addr ignoring case.
     */
    fun matchesAddress(addr: String?): Boolean {
        if (StringHelpers.isNullOrEmpty(addr)) {
            return false
        }
        return BleUtils.toFullUuid(address).equals(addr, ignoreCase = true)
    }

    override fun equals(other: Any?): Boolean {
        if (other is GattDevice) {
            return name.equals(other.name, ignoreCase = true) &&
                    uuid.equals(other.uuid, ignoreCase = true) &&
                    address.equals(other.address, ignoreCase = true) &&
                    type == other.type &&
                    enabled == other.enabled &&
                    primary == other.primary &&
                    secure == other.secure
        }
        return false
    }

    /**
     * Hashing the strings through caseFoldHash makes values that differ only in case hash alike,
     * as equals requires.
     */
    override fun hashCode(): Int {
        var result = caseFoldHash(name)
        result = 31 * result + caseFoldHash(uuid)
        result = 31 * result + caseFoldHash(address)
        result = 31 * result + type.hashCode()
        result = 31 * result + enabled.hashCode()
        result = 31 * result + primary.hashCode()
        result = 31 * result + secure.hashCode()
        return result
    }

    private fun caseFoldHash(s: String): Int {
        var h = 0
        for (c in s) {
            // Taking upper case and then lower case mirrors the character folding of an ignoreCase
            // comparison; "Ab" and "aB" both hash as "ab": 31 * 97 + 98 = 3105.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(c)).hashCode()
        }
        return h
    }

    companion object {

        private var nameComparator: ObjectComparator? = null

        /**
         * The comparator is created on the first call and then reused. A null, or any type other
         * than String or GattDevice, counts as an empty name, and the ordering comes from
         * StringHelpers.compareIgnoreCase.
         */
        @JvmStatic
        fun getNameComparator(): ObjectComparator? {
            if (nameComparator == null) {
                nameComparator = object : ObjectComparator() {
                    override fun compare(o1: Any?, o2: Any?): Int {
                        var n1 = ""
                        var n2 = ""
                        if (o1 != null) {
                            if (o1 is String) {
                                n1 = o1
                            } else if (o1 is GattDevice) {
                                n1 = StringHelpers.nullToEmpty(o1.getName())
                            }
                        }
                        if (o2 != null) {
                            if (o2 is String) {
                                n2 = o2
                            } else if (o2 is GattDevice) {
                                n2 = StringHelpers.nullToEmpty(o2.getName())
                            }
                        }
                        return StringHelpers.compareIgnoreCase(n1, n2)
                    }
                }
            }
            return nameComparator
        }

        private var prefixComparator: ObjectComparator? = null

        /**
         * It uses the same lazy, shared instance and input handling as getNameComparator, but adds
         * a prefix check before ordering.
         */
        @JvmStatic
        fun getPrefixComparator(): ObjectComparator? {
            if (prefixComparator == null) {
                prefixComparator = object : ObjectComparator() {
                    override fun compare(o1: Any?, o2: Any?): Int {
                        var n1 = ""
                        var n2 = ""
                        if (o1 != null) {
                            if (o1 is String) {
                                n1 = o1
                            } else if (o1 is GattDevice) {
                                n1 = StringHelpers.nullToEmpty(o1.getName())
                            }
                        }
                        if (o2 != null) {
                            if (o2 is String) {
                                n2 = o2
                            } else if (o2 is GattDevice) {
                                n2 = StringHelpers.nullToEmpty(o2.getName())
                            }
                        }
                        var shorterString: String
                        var longerString: String
                        // On equal lengths n1 is treated as the longer name, so the prefix check
                        // then passes only when the two names are equal ignoring case.
                        if (n1.length >= n2.length) {
                            longerString = n1
                            shorterString = n2
                        } else {
                            longerString = n2
                            shorterString = n1
                        }
                        if (longerString.startsWith(shorterString, ignoreCase = true)) {
                            // A case-insensitive prefix match counts as equal
                            return 0
                        }
                        // For example, "Cam" against "Camera" gives 0 above, while "Camera"
                        // against "Camp" reaches this line; an empty or missing name is a prefix
                        // of every name and so compares as 0.
                        return StringHelpers.compareIgnoreCase(n1, n2)
                    }
                }
            }
            return prefixComparator
        }
    }
}
