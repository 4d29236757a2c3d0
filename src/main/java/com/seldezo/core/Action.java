package com.seldezo.core;

/**
 * Work handed to the background runner (TimerManager.execute) with a description.
 */
public interface Action extends Session.Action {
}
