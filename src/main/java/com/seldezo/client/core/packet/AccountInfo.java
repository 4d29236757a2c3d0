/*
 * Event of code 85 carrying an account id, login and password; the ext argument is accepted but
 * never stored.
 */
package com.seldezo.client.core.packet;

import app.events.Event;

public class AccountInfo extends Event {

	public AccountInfo(int id, String login, String password, String ext) {
		super(85);
		this.id = id;
		this.login = login;
		this.password = password;
	}

	public int getId() {
		return id;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	private int id;
	private String login;
	private String password;
}
