package com.seldezo.client.core

import settings.SettingsCatalog

/**
 * Combines SettingsCatalog and ServerSettings into one type and adds no members.
 */
interface ConfigStore : SettingsCatalog, ServerSettings
