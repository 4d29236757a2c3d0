package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The battery state that the connection-quality log reads from the sticky broadcast. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BatteryStatusTest {
	@Test
	public void readsTheStickyBatteryIntent() {
		Context context = RuntimeEnvironment.getApplication();
		assertNull(BatteryStatus.Companion.fromContext(context));

		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, 5)
				.putExtra(BatteryManager.EXTRA_LEVEL, 1)
				.putExtra(BatteryManager.EXTRA_SCALE, 3);
		context.sendStickyBroadcast(intent);

		BatteryStatus status = BatteryStatus.Companion.fromContext(context);
		assertTrue(status.isCharging());
		assertEquals(33, status.getPercent());
	}
}
