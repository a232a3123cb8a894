package com.galderex.utility;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.belberen.BuildConfig;
import com.belberen.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

/**
 * State the screens share while the app runs, and the helpers they call.
 */
public class Util {

	public static RemoteServer	remoteServer		=	null;
	public static MousePad		mousePadUI			=	null;
	public static boolean		isServerRunning		=	false;
	public static boolean		isSocketConnected	=	false;
	public static boolean		isAdsPurchased		=	false;
	/**
	 * 0 portrait, 1 landscape.
	 */
	public static int			ORIENTATION			=	0;
	/**
	 * Pad height asked for by a desktop screen shorter than the pad; 0 keeps the pad's own height.
	 */
	public static int			OVERRIDED_HEIGHT	=	0;
	public static int			PC_WIDTH			=	0;
	public static int			PC_HEIGHT			=	0;
	public static int			PC_ZOOM				=	0;
	public static int			screenWidth			=	0;
	public static int			screenHeight		=	0;

	public static void trace(String msg) {
		trace("RemotePad", msg);
	}

	public static void trace(String tag, String msg) {
		if (BuildConfig.DEBUG)
			Log.d(tag, msg);
	}

	/**
	 * This device's IPv4 addresses on its up, non-loopback interfaces; null when it has none.
	 */
	public static String[] getIpAddress() {
		ArrayList<String> addresses = new ArrayList<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback())
					continue;
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address)
						addresses.add(address.getHostAddress());
				}
			}
		} catch (Throwable t) {
			trace("Address issue " + t);
		}
		return addresses.isEmpty() ? null : addresses.toArray(new String[0]);
	}

	public static void showUrlErrorMsg(Activity activity) {
		Toast t = Toast.makeText(activity, "No network found. Please join the computer's Wi-Fi network and try again.", Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}

	public static void shareHostId(Activity activity, String subject, String[] addresses) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, subject);
		share.putExtra(Intent.EXTRA_TEXT, TextUtils.join("\n", addresses));
		activity.startActivity(Intent.createChooser(share, subject));
	}

	public static void setOrientation(Activity activity, int orientation) {
		activity.setRequestedOrientation(orientation == 1 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public static int getMobileScreenWidth() {
		return screenWidth;
	}

	public static int getMobileScreenHeight() {
		return OVERRIDED_HEIGHT > 0 ? OVERRIDED_HEIGHT : screenHeight;
	}

	/**
	 * The pad's background at the pad's size; null while no pad is up.
	 */
	public static Bitmap getMousePadImage() {
		if (mousePadUI == null)
			return null;
		Bitmap bg = BitmapFactory.decodeResource(mousePadUI.getResources(), R.drawable.bg);
		return Bitmap.createScaledBitmap(bg, getMobileScreenWidth(), getMobileScreenHeight(), false);
	}

	/**
	 * A box with the message, centred in w by h.
	 */
	public static void paintPopup(Canvas canvas, String message, int w, int h) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setTextSize(28);
		float textWidth = p.measureText(message);
		p.setColor(Color.DKGRAY);
		canvas.drawRoundRect(new RectF((w - textWidth) / 2 - 20, h / 2 - 44, (w + textWidth) / 2 + 20, h / 2 + 20), 10, 10, p);
		p.setColor(Color.WHITE);
		canvas.drawText(message, (w - textWidth) / 2, h / 2, p);
	}

	public static String getNewToken() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Asks the desktop for its system information, telling it the pad's size and whether this is
	 * the first connection.
	 */
	public static String getSystemInfoXml(boolean firstTime) {
		return "<SYSTEM>" + getMobileScreenWidth() + "," + getMobileScreenHeight() + "," + firstTime + "</SYSTEM>";
	}

	public static String getDisconnectXml() {
		return "<DISCONNECT>true</DISCONNECT>";
	}

	/**
	 * Asks the desktop to send its screen again after a frame that could not be read.
	 */
	public static String getErrorXml() {
		return "<ERROR>true</ERROR>";
	}
}
