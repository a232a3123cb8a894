package com.belberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.PurchaseActivity;
import com.android.vending.billing.StoreForTests;
import com.galderex.utility.Popup;
import com.galderex.utility.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 14 to 18: the splash's purchase check, the menu and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	AppStart host;

	@Before
	public void setUp() {
		host = new AppStart();
	}

	@After
	public void tearDown() {
		host.closeAll();
		// Without this reset, a paid state would carry into the next test and change its menu.
		StoreForTests.setPaid(false);
	}

	/**
	 * Collects each row's title by splitting the row text at " - ", so a row showing "Both -
	 * Subtext" gives "Both".
	 */
	List<String> rows(int listId) {
		ListView list = (ListView) host.top().findViewById(listId);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			rows.add(AppStart.texts(list.getAdapter().getView(i, null, list)).split(" - ")[0]);
		return rows;
	}

	String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	@Test
	public void splashUnpaidKeepsAdsAndEightRows() throws Exception {
		host.launch();
		assertTrue(host.top() instanceof MainMenuActivity);
		assertFalse(Util.isAdsPurchased);
		// When unpaid, Remove Advertisement sits just before Exit, giving eight rows, and the
		// banner stays visible.
		assertEquals(Arrays.asList("Download", "Connect", "Screen Orientation", "FAQs", "Troubleshooting", "More",
				"Remove Advertisement", "Exit"), rows(R.id.mainMenuListView));
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.adsLayout).getVisibility());
	}

	@Test
	public void splashPaidRemovesTheAdRowAndBannerAndExitStillExits() throws Exception {
		StoreForTests.setPaid(true);
		host.launch();
		assertTrue(Util.isAdsPurchased);
		assertEquals(Arrays.asList("Download", "Connect", "Screen Orientation", "FAQs", "Troubleshooting", "More", "Exit"),
				rows(R.id.mainMenuListView));
		// When paid, both the ad row and the banner go, leaving seven rows.
		assertEquals(View.GONE, host.top().findViewById(R.id.adsLayout).getVisibility());
		// With the ad row gone, Exit moves up one place and must still finish every screen.
		host.step("Exit");
		assertTrue(host.stack.isEmpty());
	}

	@Test
	public void rowsOpenTheirScreens() throws Exception {
		host.launch();
		for (String row : new String[] { "Download", "Screen Orientation" }) {
			host.step(row);
			assertTrue(row, host.dialog() instanceof Popup);
			host.step("back");
		}
		host.step("Connect");
		// Connect first shows an in-between screen whose MODE extra is PROGRESS, and the
		// connection activity must replace it within the wait bound.
		assertEquals("PROGRESS", host.top().getIntent().getStringExtra("MODE"));
		assertTrue(host.waitFor(() -> host.top() instanceof ConnctionActivity, 5));
		host.step("Cancel");
		host.step("FAQs");
		assertEquals(host.app.getString(R.string.faq_text), text(R.id.commonText));
		host.step("back");
		host.step("Troubleshooting");
		assertEquals(host.app.getString(R.string.troubleshooting_text), text(R.id.commonText));
		host.step("back");
		host.step("More");
		// The More list holds ten apps, and the last one is Voice Recorder.
		assertEquals(10, rows(R.id.appList).size());
		assertEquals("Voice Recorder", rows(R.id.appList).get(9));
	}

	@Test
	public void aRecycledPopupRowTakesTheLinesOfItsNewItem() {
		Popup popup = new Popup(host.app, "test");
		Bitmap icon = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		popup.append(icon, "Title", "");
		popup.append(icon, "Both", "Subtext");
		ListView list = (ListView) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
		Adapter rows = list.getAdapter();
		// Worked case: row 0 is built for an item with empty subtext. Reused for item 1, it must
		// show both lines. Reused back for item 0, it must drop to one line, centred vertically.
		View row = rows.getView(0, null, list);
		assertEquals("Both - Subtext", AppStart.texts(rows.getView(1, row, list)));
		LinearLayout lines = (LinearLayout) ((ViewGroup) rows.getView(0, row, list)).getChildAt(1);
		assertEquals(1, lines.getChildCount());
		assertEquals(Gravity.CENTER_VERTICAL, lines.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
	}

	@Test
	public void chosenOrientationIsAskedByTheNextScreens() throws Exception {
		host.launch();
		host.step("Screen Orientation");
		host.step("Landscape");
		host.step("FAQs");
		// Screens opened after the choice apply the orientation picked in the popup, and a later
		// choice replaces it.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.top().getRequestedOrientation());
		host.step("back");
		host.step("Screen Orientation");
		host.step("Portrait");
		host.step("More");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.top().getRequestedOrientation());
	}

	@Test
	public void moreAppsRowOpensItsStoreLink() throws Exception {
		host.launch();
		host.step("More");
		host.step("Call Logger");
		// With no store app installed, the row opens a web link. After a package named
		// com.android.vending is installed, the next row opens a market link instead.
		assertEquals("http://play.google.com/store/apps/details?id=com.galderex.logger", host.outside.get(0).getDataString());
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		store.applicationInfo = new ApplicationInfo();
		store.applicationInfo.packageName = store.packageName;
		store.applicationInfo.nonLocalizedLabel = "Store";
		shadowOf(host.app.getPackageManager()).installPackage(store);
		host.step("Camera-XL");
		assertEquals(Intent.ACTION_VIEW, host.outside.get(1).getAction());
		assertEquals("market://details?id=com.camftp", host.outside.get(1).getDataString());
	}

	@Test
	public void exitDialogNoStaysAndYesOrExitFinishes() throws Exception {
		host.launch();
		host.step("back");
		host.step("No");
		// No closes the exit dialog and leaves the menu running. Yes finishes every screen, and so
		// does the Exit row after a fresh launch.
		assertFalse(host.top().isFinishing());
		host.step("back");
		host.step("Yes");
		assertTrue(host.stack.isEmpty());
		host.launch();
		host.step("Exit");
		assertTrue(host.stack.isEmpty());
	}

	@Test
	public void removeAdvertisementWaitsForTheStoreWhoseAnswerDecides() throws Exception {
		host.launch();
		MainMenuActivity menu = (MainMenuActivity) host.top();
		// The unpaid pass runs first because it must leave no toast, and the paid pass's toast
		// would otherwise still be the latest one.
		for (boolean paid : new boolean[] { false, true }) {
			StoreForTests.setPaid(paid);
			// Index 6 is Remove Advertisement in the unpaid eight-row list.
			menu.onListClicked(6);
			Dialog wait = ShadowDialog.getLatestDialog();
			assertTrue(wait instanceof ProgressDialog && wait.isShowing());
			assertNotNull(AppStart.find(wait.getWindow().getDecorView(), TextView.class, "Please wait"));
			IntentForResult purchase = shadowOf(host.app).peekNextStartedActivityForResult();
			// The purchase screen must be started for a result with exactly this request code.
			assertEquals(148019, purchase.requestCode);
			assertEquals(PurchaseActivity.class.getName(), purchase.intent.getComponent().getClassName());
			host.settle();
			assertFalse(wait.isShowing());
			assertEquals(paid ? "Please restart the application." : null, ShadowToast.getTextOfLatestToast());
		}
	}
}
