package com.seldezo.platform;

/**
 * {@link ObjectTable} under the name the address book uses.
 */
public class ObjectHashtable extends ObjectTable {
}
