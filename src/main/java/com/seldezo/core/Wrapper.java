package com.seldezo.core;

/**
 * Session.Wrapper under the name its callers import.
 */
public abstract class Wrapper<T> extends Session.Wrapper<T> {
	public Wrapper(T value) {
		super(value);
	}
}
