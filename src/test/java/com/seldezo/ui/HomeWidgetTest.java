package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.platform.AppGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen widget (J35): the host adds it through the manifest's provider, the app draws its state, and a
 * tap on it comes back to the provider, which opens the app.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetTest {
	@Test
	public void widgetShowsOfflineAndItsTapOpensTheApp() throws Exception {
		assertTrue(SignedInApp.idleUntil(() -> SeldezoBaseApplication.getInstance().isReady()));
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
		int id = host.createWidget(com.seldezo.client.ui.WidgetProvider.class, R.layout.widget);
		shadowOf(Looper.getMainLooper()).idle();

		View widget = host.getViewFor(id);
		assertEquals(AppGlobals.getNetworkFactory().getString("status_offline"),
				((TextView) widget.findViewById(R.id.name)).getText().toString());

		widget.findViewById(R.id.talk_group).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertNotNull(opened);
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
	}
}
