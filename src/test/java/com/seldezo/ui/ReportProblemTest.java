package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.widget.EditText;

import com.lanrinex.pocid.R;
import com.lanrinex.pocid.shared.ViewIds;
import com.seldezo.client.core.Analytics;
import com.seldezo.platform.AppInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Report a problem: the report the screen builds, where it is posted, and what the screen does after. */
@RunWith(RobolectricTestRunner.class)
public class ReportProblemTest {
	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The typed text, compacted, and the device details make the report, posted as a form to the report address (the
	 * stub server behind it) with the user's name and the app's version; its local copy is written and the screen
	 * closes.
	 */
	@Test
	public void reportIsBuiltAndPosted() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File copy = new File(Analytics.getStoragePaths().getTempFile("seldezo-problem-report.txt"));
		try (ServiceProxy proxy = new ServiceProxy(app.server.getPort())) {
			ReportProblemActivity activity = Robolectric.buildActivity(ReportProblemActivity.class).setup().get();
			((EditText) activity.findViewById(ViewIds.reportProblemEditText)).setText("Audio cuts  out\n\n\tafter a call ");
			assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_send));
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertTrue(SignedInApp.idleUntil(activity::isFinishing));
			assertTrue(proxy.hosts.toString(), proxy.hosts.contains("pttapp.example:443"));
			Map<String, String> report = app.server.reports.get(0);
			assertEquals("alice", report.get("username"));
			assertEquals(AppInfo.getVersionName(), report.get("version"));
			String data = report.get("data");
			assertTrue(data, data.startsWith("Audio cuts out\n after a call\n") && data.contains("Git branch: "));
			// The local copy is written beside the post, on the report's own thread.
			assertTrue(SignedInApp.idleUntil(() -> data.equals(read(copy))));
		} finally {
			app.stop();
		}
	}

	/** A report that can't be sent (the report address refuses it) leaves the screen open with the text. */
	@Test
	public void reportNotSentKeepsTheScreen() throws Exception {
		SignedInApp.started();
		try (ServiceProxy proxy = new ServiceProxy(0)) {
			ReportProblemActivity activity = Robolectric.buildActivity(ReportProblemActivity.class).setup().get();
			EditText text = activity.findViewById(ViewIds.reportProblemEditText);
			text.setText("No audio");
			assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_send));
			Dialog sending = ShadowDialog.getLatestDialog();
			assertTrue(SignedInApp.idleUntil(() -> !sending.isShowing()));
			assertTrue(proxy.hosts.toString(), proxy.hosts.contains("pttapp.example:443"));
			assertFalse(activity.isFinishing());
			assertEquals("No audio", text.getText().toString());
		}
	}
}
