/*
 * SettingValue that can hold a value of any type, including null.
 */
package com.seldezo.client.core

import settings.SettingValue

class ValueHolder(value: Any?) : SettingValue<Any?>(value)
