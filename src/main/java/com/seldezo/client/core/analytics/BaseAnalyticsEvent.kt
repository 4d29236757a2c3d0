package com.seldezo.client.core.analytics

import android.os.Bundle

/**
 * An analytics event: a name (fixed, or masked per destination), flags that say where it may go,
 * and properties whose values may be masked the same way.
 */
open class BaseAnalyticsEvent private constructor(private val id: Any) : AnalyticsEvent {
    constructor(id: String) : this(id as Any)
    constructor(maskedId: MaskedValue<String>) : this(maskedId as Any)

    private val props = LinkedHashMap<String, Any>()

    final override var flags: Int = 0
        private set

    override val isEnabled: Boolean
        get() = true

    override val properties: Map<String, Any>
        get() = synchronized(props) { LinkedHashMap(props) }

    open fun addFlags(flags: Int): BaseAnalyticsEvent {
        this.flags = this.flags or flags
        return this
    }

    fun removeFlags(flags: Int): BaseAnalyticsEvent {
        this.flags = this.flags and flags.inv()
        return this
    }

    /**
     * A null value removes the property.
     */
    open fun putProperty(key: String, value: Any?): BaseAnalyticsEvent {
        synchronized(props) {
            if (value == null) props.remove(key) else props[key] = value
        }
        return this
    }

    operator fun set(key: String, value: Any?) {
        putProperty(key, value)
    }

    override fun addProperty(key: String, value: Any?): AnalyticsEvent = putProperty(key, value)

    override fun getName(namespace: Int): String {
        val name = id
        return if (name is MaskedValue<*>) name.valueForFlags(namespace)?.toString() ?: "" else name.toString()
    }

    /**
     * The properties as the destination with the given flags sees them; masked values that don't
     * apply are left out.
     */
    override fun toMap(namespace: Int): Map<String, Any> {
        val result = LinkedHashMap<String, Any>()
        for ((key, value) in properties) {
            val v = if (value is MaskedValue<*>) value.valueForFlags(namespace) else value
            if (v != null) {
                result[key] = v
            }
        }
        return result
    }

    override fun describe(namespace: Int): String = getName(namespace) + " " + toMap(namespace)

    override fun toBundle(namespace: Int): Bundle {
        val bundle = Bundle()
        for ((key, value) in toMap(namespace)) {
            when (value) {
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Double -> bundle.putDouble(key, value)
                else -> bundle.putString(key, value.toString())
            }
        }
        return bundle
    }

    override fun toString(): String = describe(flags)
}
