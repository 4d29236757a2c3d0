/*
 * Enumerates three click kinds: Normal, Toggle and Special.
 */
package com.seldezo.core.bluetooth;

public enum ClickType {
    Normal,
    Toggle,
    Special
}
