package com.seldezo.platform

/**
 * The audio router for the device's API level, under the names the client set-up picks from:
 * the base one, the one with media-button playback (API 21) and the one that also knows the
 * audio devices (API 23).
 */
typealias PlatformHelper = AudioManagerController
typealias PlatformHelper21 = UpsellConfigFactory
typealias PlatformHelper23 = AudioDeviceConfigFactory
