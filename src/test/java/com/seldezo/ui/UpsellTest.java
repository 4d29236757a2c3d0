package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.lanrinex.pocid.shared.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The team-network upsell (J10): the bundled content is listed and its button opens the offer. */
@RunWith(RobolectricTestRunner.class)
public class UpsellTest {
	@Test
	public void upsellListsTheOfferAndOpensIt() throws Exception {
		AccountTestApp.started();
		Intent intent = new Intent().putExtra("fromOptions", true);
		ConsumerUpsellActivity screen = Robolectric.buildActivity(ConsumerUpsellActivity.class, intent).setup().get();
		ListView list = screen.findViewById(ViewIds.consumerUpsellContentListView);
		assertTrue(list.getAdapter().getCount() >= 3);
		screen.findViewById(ViewIds.consumerUpsellButton).performClick();
		Intent site = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertTrue(site.getDataString(), site.getDataString().startsWith("https://pttapp.example/?utm_medium=app&utm_source=android"));
	}
}
