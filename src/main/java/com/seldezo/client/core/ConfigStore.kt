package com.seldezo.client.core

import settings.SettingsCatalog

/**
 * Combines SettingsCatalog, ServerSettings and the named settings of ConfigProvider into one type
 * and adds no members.
 */
interface ConfigStore : SettingsCatalog, ServerSettings, ConfigProvider
