/*
 * Drives the app from launch onto the Download screen before each test, then checks the two ways
 * the desktop packages are handed over: an HTTP server on port 8080 and a copy to a folder on
 * storage. Both served and copied files are compared byte for byte with the app's own assets, and
 * tearDown closes everything the host opened so that each test starts fresh.
 */
package com.belberen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import com.galderex.utility.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3 and 4: the desktop application's packages over the network and to storage. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	AppStart host;

	@Before
	public void setUp() throws Exception {
		host = new AppStart();
		host.launch();
		host.step("Download");
	}

	@After
	public void tearDown() {
		host.closeAll();
	}

	/**
	 * Reads a whole bundled asset, the reference that served or copied packages must match.
	 */
	byte[] asset(String name) throws IOException {
		try (InputStream in = host.app.getAssets().open(name)) {
			return in.readAllBytes();
		}
	}

	@Test
	public void internetListsTheLinksAndServesThePackagesWhileUp() throws Exception {
		host.step("Internet");
		String windows = ((TextView) host.top().findViewById(R.id.windwosDownloadLinks)).getText().toString();
		String other = ((TextView) host.top().findViewById(R.id.otherDownloadLinks)).getText().toString();
		// Every address the device reports must appear in both link lists, each on port 8080.
		for (String ip : Util.getIpAddress()) {
			assertTrue(windows.contains("http://" + ip + ":8080/window.zip"));
			assertTrue(other.contains("http://" + ip + ":8080/mac.zip"));
		}
		TextView timer = (TextView) host.top().findViewById(R.id.timerLbl);
		assertTrue(host.waitFor(() -> timer.getText().toString().equals(" Available for 180 Seconds."), 5));

		HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:8080/window.zip").openConnection();
		assertEquals(200, get.getResponseCode());
		assertEquals("application/zip", get.getContentType());
		assertArrayEquals(asset("window.zip"), get.getInputStream().readAllBytes());
		// Only the two named packages are served, so any other path gets 404.
		assertEquals(404, ((HttpURLConnection) new URL("http://127.0.0.1:8080/other.zip").openConnection()).getResponseCode());

		host.step("shareBtn");
		// The share button starts a chooser, and its wrapped intent carries both link texts joined
		// by a newline.
		Intent send = host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(windows + "\n" + other, send.getStringExtra(Intent.EXTRA_TEXT));

		// Binding 8080 succeeds only when the port is free, so pausing must stop the server and
		// resuming must start it again.
		host.stack.get(host.stack.size() - 1).pause();
		new ServerSocket(8080).close();
		host.stack.get(host.stack.size() - 1).resume();
		assertEquals(200, ((HttpURLConnection) new URL("http://127.0.0.1:8080/mac.zip").openConnection()).getResponseCode());
		host.step("Done");
		assertTrue(host.top() instanceof MainMenuActivity);
		// Once Done has returned to the main menu, the port must be free again.
		new ServerSocket(8080).close();
	}

	@Test
	public void sdCardCopiesBothPackagesToTheFolderItNames() throws Exception {
		host.step("SD Card");
		// A ProgressDialog is also an AlertDialog, so it is excluded and the wait ends at the
		// result dialog.
		assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 10));
		String message = AppStart.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// The folder is taken from the second line of the dialog text.
		String folder = message.split("\n")[1];
		for (String name : new String[] { "window.zip", "mac.zip" })
			assertArrayEquals(asset(name), Files.readAllBytes(new File(folder, name).toPath()));
	}
}
