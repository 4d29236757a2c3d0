package com.seldezo.client.core;

import java.util.UUID;

/**
 * Hands out unique ids for buttons, emergencies and requests.
 */
public class IdGenerator {
	private static final IdGenerator instance = new IdGenerator();

	public static IdGenerator getInstance() {
		return instance;
	}

	public String generate() {
		return UUID.randomUUID().toString();
	}
}
