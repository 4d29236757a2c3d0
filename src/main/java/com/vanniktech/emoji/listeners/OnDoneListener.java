/*
 * Single-method callback interface that takes no arguments and returns nothing.
 */
package com.vanniktech.emoji.listeners;

public interface OnDoneListener {

    void onDone();
}
