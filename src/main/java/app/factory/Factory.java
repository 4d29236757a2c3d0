/*
 * Builds a Resource subtype from two strings and two ints.
 */
package app.factory;

import app.filter.Resource;

interface Factory<T extends Resource> {
    T create(String str, int i2, int i3, String str2);
}
