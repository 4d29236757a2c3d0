/*
 * Kotlin callback that casts its argument to ClientCore and hands it, with the parent application,
 * to dispatchAccountReady. A non-ClientCore argument throws ClassCastException.
 */
package com.seldezo.ui;

import com.seldezo.client.core.ClientCore;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ApplicationEventHandler implements Function1 {
	@Override
	public final Object invoke(Object client) {
		SeldezoBaseApplication.dispatchAccountReady(parent, (ClientCore)client);
		return Unit.INSTANCE;
	}

	public ApplicationEventHandler(SeldezoBaseApplication parent) {
		this.parent = parent;
	}

	public final SeldezoBaseApplication parent;
}
