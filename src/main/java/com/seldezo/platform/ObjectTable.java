/*
 * Hashtable from Object to Object exposed as a KeyValueStore; it is synchronized and rejects null
 * keys and values.
 */
package com.seldezo.platform;

import app.session.KeyValueStore;

import java.util.Hashtable;

public class ObjectTable extends Hashtable<Object, Object> implements KeyValueStore {

    public ObjectTable() {
        super();
    }

}
