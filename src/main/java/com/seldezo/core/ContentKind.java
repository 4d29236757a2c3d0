package com.seldezo.core;

/**
 * Where a contact was selected from: a list, a notification, the widget and so on.
 */
public enum ContentKind {
	None,
	Contacts,
	Channels,
	Recents,
	MessageManager,
	Emergency,
	PushNotification,
	Widget
}
