/*
 * Plays Android's part around the app. launch resets the shared static state, opens the launcher
 * activity and settles, and start then applies each step from the steps property and prints the
 * screen after each one. The list of controllers is the back stack, with its last entry the screen
 * on top, and open, settle and closeAll are the only methods that change it. settle drives the
 * main looper, sends each started intent to open or to the outside list, and destroys activities
 * that are finishing. print and step act on a showing dialog before the top activity.
 */
package com.belberen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galderex.utility.Drawing;
import com.galderex.utility.MousePad;
import com.galderex.utility.Util;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, its host here. It does the host's part only: launches the
 * manifest's launcher activity as Android would, lets the main looper's clock run past the splash,
 * starts each activity that the app asks for (handing results back), gives each touchpad its
 * surface, and prints which screen is up and what it lists.
 *
 * Run: mvn -B test -Dtest=AppStart -Dsteps="Download;Internet"
 * Each step acts as the user on what is up: a row or button by its text, a view by its id name,
 * "back", "type:TEXT" into the text field, "drag:x1,y1,x2,y2" on the pad, or "wait:SECONDS" for
 * the network (a desktop connecting, a download).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	final Application app = RuntimeEnvironment.getApplication();
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Intents for other apps: share choosers, store links. */
	final List<Intent> outside = new ArrayList<>();
	/**
	 * Keeps each pad's last frame so that surfaceChanged is called again only when the size
	 * differs; weak keys let destroyed pads drop out.
	 */
	final Map<MousePad, Rect> surfaces = new WeakHashMap<>();
	Toast lastToast;

	@Test
	public void start() throws Exception {
		launch();
		print();
		// An empty property gives no steps, because splitting "" would give one empty step.
		String steps = System.getProperty("steps", "");
		for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
			System.out.println("> " + step);
			step(step.trim());
			print();
		}
	}

	void launch() throws Exception {
		// A new process: the shared state at its defaults.
		Util.remoteServer = null;
		Util.mousePadUI = null;
		Util.isServerRunning = Util.isSocketConnected = Util.isAdsPurchased = false;
		Util.ORIENTATION = Util.OVERRIDED_HEIGHT = Util.PC_WIDTH = Util.PC_HEIGHT = Util.PC_ZOOM = Util.screenWidth = Util.screenHeight = 0;
		// MousePadActivity's static instance is cleared too, so a pad from an earlier launch is
		// not seen.
		MousePadActivity.instance = null;
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(launcher, -1);
		// Advances the main looper's clock by two seconds, running posts delayed up to then
		// without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		settle();
	}

	/** Closes every screen, as when the app's process ends. */
	void closeAll() {
		while (!stack.isEmpty())
			stack.remove(stack.size() - 1).pause().stop().destroy();
		// The server is held in a static field and outlives the activities, so it is reset
		// separately.
		if (Util.remoteServer != null)
			Util.remoteServer.resetAll();
	}

	Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	View window() {
		return dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
	}

	@SuppressWarnings("unchecked")
	void open(Intent intent, int requestCode) throws Exception {
		// The intent needs an explicit component; settle calls open only for components in this
		// app's package.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// With CLEAR_TOP, entries are popped from the top until no instance of the target class
		// remains, and then a fresh one is built: with MainMenuActivity, ConnctionActivity and
		// MousePadActivity stacked, opening MainMenuActivity pops all three.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
			while (stack.stream().anyMatch(c -> c.get().getClass() == type))
				stack.remove(stack.size() - 1).pause().stop().destroy();
		// The caller is paused and stopped unless it is already finishing, in which case settle
		// destroys it.
		if (!stack.isEmpty() && !top().isFinishing())
			stack.get(stack.size() - 1).pause().stop();
		Activity caller = stack.isEmpty() ? null : top();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		stack.add(controller);
		// A result is handed back only when the activity was started for one and finished during
		// its own setup.
		if (requestCode >= 0 && caller != null && controller.get().isFinishing()) {
			Intent result = shadowOf(controller.get()).getResultIntent();
			System.out.println("  " + type.getSimpleName() + " answered " + shadowOf(controller.get()).getResultCode() + " "
					+ (result == null ? "" : result.getExtras()));
			// receiveResult matches the intent to the caller's recorded request and calls the
			// caller's onActivityResult with that request's code.
			shadowOf(caller).receiveResult(intent, shadowOf(controller.get()).getResultCode(), result);
		}
	}

	/** Runs what the main looper has, starts what the app asked for and closes what finished. */
	void settle() throws Exception {
		// At most 20 rounds, which bounds activities that keep starting or closing one another.
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			// startActivity passes request code -1, so plain starts reach open expecting no
			// result.
			IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
			if (next != null) {
				shadowOf(app).clearNextStartedActivities();
				if (next.intent.getComponent() != null && next.intent.getComponent().getPackageName().equals(app.getPackageName()))
					open(next.intent, next.requestCode);
				else
					outside.add(next.intent);
				continue;
			}
			boolean closed = false;
			// Walks from the top down so that removing an entry does not shift the ones still to
			// visit.
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().isFinishing()) {
					stack.remove(i).pause().stop().destroy();
					closed = true;
				}
			}
			if (closed && !stack.isEmpty())
				stack.get(stack.size() - 1).restart().resume();
			if (!stack.isEmpty() && top() instanceof MousePadActivity)
				giveSurface((MousePad) top().findViewById(R.id.mousePadSurface));
			// A round that closed nothing ends settling; a round that closed something runs again
			// so the uncovered screen's posts run.
			if (!closed)
				return;
		}
	}

	/** Android's part for a pad: surfaceChanged with a frame, again whenever its size changes. */
	void giveSurface(MousePad pad) {
		// A pad not yet laid out reports 0 and gets a 480 by 640 frame.
		Rect frame = new Rect(0, 0, pad.getWidth() > 0 ? pad.getWidth() : 480, pad.getHeight() > 0 ? pad.getHeight() : 640);
		if (frame.equals(surfaces.get(pad)))
			return;
		surfaces.put(pad, frame);
		// Only getSurfaceFrame is answered; every other holder method returns null, which would
		// throw for a primitive return type.
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> method.getName().equals("getSurfaceFrame") ? frame : null);
		pad.surfaceChanged(holder, 0, frame.width(), frame.height());
	}

	/** Settles until the condition holds, for up to the given seconds of real time. */
	boolean waitFor(BooleanSupplier condition, double seconds) throws Exception {
		// The seconds become a real-time deadline: 5 gives 5000 ms from now.
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			settle();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	void step(String step) throws Exception {
		// Steps are tried in this order: back, wait, type, drag, then a list row, then a shown
		// TextView by its text, and last a view by its id name.
		if (step.equals("back")) {
			if (dialog() != null)
				dialog().cancel();
			else
				top().onBackPressed();
		} else if (step.startsWith("wait:")) {
			// The condition never holds, so this always waits the full time while settling;
			// "wait:1.5" waits 1500 ms.
			waitFor(() -> false, Double.parseDouble(step.substring(5)));
		} else if (step.startsWith("type:")) {
			find(window(), EditText.class, null).setText(step.substring(5));
		} else if (step.startsWith("drag:")) {
			String[] p = step.substring(5).split(",");
			drag((MousePad) top().findViewById(R.id.mousePadSurface), Float.parseFloat(p[0]), Float.parseFloat(p[1]),
					Float.parseFloat(p[2]), Float.parseFloat(p[3]));
		} else if (!clickRow(window(), step)) {
			View v = find(window(), TextView.class, step);
			int id = app.getResources().getIdentifier(step, "id", app.getPackageName());
			// Text is matched first, so a view id is used only when no shown TextView carries the
			// step's text.
			if (v == null && id != 0)
				v = window().findViewById(id);
			if (v == null)
				throw new IllegalArgumentException("Nothing called " + step + " is up");
			tap(v);
		}
		settle();
	}

	/** A finger down and up on the view: its touch listener and then its click listener. */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Both events land at 1,1 in the view's own coordinates, so its touch listener sees both,
		// and a clickable view then runs its click listener on the up.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	void drag(MousePad pad, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		// Down at the start, five moves at even fifths of the way, then up at the end: 50,50 to
		// 100,120 moves through 60,64, 70,78, 80,92, 90,106 and 100,120.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 5; i++)
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 6, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	boolean clickRow(View root, String text) {
		if (root instanceof ListView && root.isShown()) {
			ListView list = (ListView) root;
			for (int i = 0; i < list.getCount(); i++) {
				// Each row is built fresh from the adapter, and its texts, joined with " - ", are
				// split back, so a step matches any single text of a row, such as its name or its
				// description.
				if (Arrays.asList(texts(list.getAdapter().getView(i, null, list)).split(" - ")).contains(text))
					return list.performItemClick(null, i, list.getAdapter().getItemId(i));
			}
		}
		// List views are not descended into, since their rows were checked through the adapter;
		// hidden lists match nothing.
		if (root instanceof ViewGroup && !(root instanceof ListView))
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				if (clickRow(((ViewGroup) root).getChildAt(i), text))
					return true;
		return false;
	}

	/** The first shown view of that type, with that text when one is given. */
	@SuppressWarnings("unchecked")
	static <T extends View> T find(View root, Class<T> type, String text) {
		// The text test casts to TextView, so a text may be given only with a TextView type; the
		// search is depth-first in child order.
		if (type.isInstance(root) && root.isShown() && (text == null || ((TextView) root).getText().toString().equals(text)))
			return (T) root;
		if (root instanceof ViewGroup && !(root instanceof ListView))
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	void print() {
		if (stack.isEmpty()) {
			System.out.println("== the app has closed");
			return;
		}
		int orientation = top().getRequestedOrientation();
		System.out.println("== " + (dialog() != null ? dialog().getClass().getSimpleName() + " over " : "") + top().getClass().getSimpleName()
				+ (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? " [landscape]" : orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? " [portrait]" : ""));
		print(window(), "  ");
		// A toast is printed only when it differs from the one seen at the last print.
		if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast)
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		lastToast = ShadowToast.getLatestToast();
		for (Intent intent : outside)
			System.out.println("  sent to another app: " + intent.toUri(0));
		outside.clear();
	}

	static void print(View root, String indent) {
		if (!root.isShown())
			return;
		if (root instanceof ListView) {
			Adapter adapter = ((ListView) root).getAdapter();
			for (int i = 0; i < adapter.getCount(); i++)
				System.out.println(indent + "row " + (i + 1) + ": " + texts(adapter.getView(i, null, (ListView) root)));
		} else if (root instanceof MousePad) {
			Drawing remote = ((MousePad) root).remoteImage;
			System.out.println(indent + "touchpad " + root.getWidth() + "x" + root.getHeight() + (remote == null || remote.getBitmap() == null ? ""
					: ", remote image " + remote.getBitmap().getWidth() + "x" + remote.getBitmap().getHeight() + " at " + remote.getX() + "," + remote.getY()));
		} else if (root instanceof TextView) {
			if (((TextView) root).getText().length() > 0)
				System.out.println(indent + ((TextView) root).getText().toString().replace("\n", " / "));
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				print(((ViewGroup) root).getChildAt(i), indent);
		}
	}

	static String texts(View row) {
		if (row instanceof TextView)
			return ((TextView) row).getText().toString();
		StringBuilder s = new StringBuilder();
		// The condition checks for a ViewGroup on each pass, so a view that is neither text nor
		// group gives "".
		for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++) {
			String t = texts(((ViewGroup) row).getChildAt(i));
			if (!t.isEmpty())
				s.append(s.length() > 0 ? " - " : "").append(t);
		}
		return s.toString();
	}
}
