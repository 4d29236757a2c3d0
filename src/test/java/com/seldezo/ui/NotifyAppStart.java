package com.seldezo.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test support (not a test): drives the application's asynchronous start the way the program runs it (main
 * looper time), until SeldezoBaseApplication reports ready.
 */
public final class NotifyAppStart {
	private NotifyAppStart() {
	}

	/** Runs the main looper, one second of its time a step, until done holds (at most about 10 s of real time). */
	public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		return done.getAsBoolean();
	}

	public static boolean awaitReady() throws InterruptedException {
		return idleUntil(() -> SeldezoBaseApplication.getInstance().isReady());
	}
}
