/*
 * Runs a full-screen touchpad screen that forwards mouse clicks, zoom, text, quality settings and
 * disconnects to the shared server object in Util.remoteServer. With a MODE extra of "PROGRESS",
 * onCreate hides the button bar and shows a progress layout. A worker thread then posts progress 1
 * to 100 to the main-thread handler, and at 100 the handler opens the connection screen and
 * finishes this one. Other code reaches the screen through the static instance, updateZoomButton
 * and a HIDE_KEYBOARD broadcast, each of which goes through a handler so that view changes run on
 * the main thread. Back first closes the on-screen keyboard; otherwise it may stop the server,
 * broadcasts TERMINATE_SELF and finishes.
 */
package com.belberen;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galderex.utility.MousePad;
import com.galderex.utility.MyAdapter;
import com.galderex.utility.Util;

public class MousePadActivity extends Activity implements OnClickListener {

	/**
	 * Set true in onCreate and false in onDestroy; it is static, so it is shared by every instance
	 * of this screen.
	 */
	public static boolean amIvisible = false;

	RelativeLayout adsLayout;
	LinearLayout bottomButtonBar;

	Button lmbBtn, rmbBtn;
	ImageView zoom, mouse;

	ImageView moreBt;
	ProgressBar pBar;
	RelativeLayout progressLayout;
	/**
	 * The MODE extra, set in onCreate; onBackPressed stops the server only when it is null.
	 */
	String mode = null;
	/**
	 * Assigned in onCreate and not cleared anywhere in this class.
	 */
	public static MousePadActivity instance;

	AdView adView;

	HorizontalScrollView keyboard;
	/**
	 * Does not touch the view itself but posts to kbHideHandler. Registered in onCreate and
	 * unregistered in onDestroy.
	 */
	BroadcastReceiver keyboardHide = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("HIDE_KEYBOARD")) {
				kbHideHandler.sendMessage(kbHideHandler.obtainMessage());
			}
		}
	};
	/**
	 * Created with the activity on the main thread, so messages from the runProgress worker are
	 * handled there and may touch pBar. The isFinishing check stops a late message from launching
	 * the connection screen after the user has left.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return; // left with Back during the progress second
			}
			int p = msg.getData().getInt("progress");
			// The last step clears the shared pad reference before this screen finishes. CLEAR_TOP
			// reuses an existing connection screen in the back stack rather than stacking a new
			// one.
			if (p == 100) {
				// First close the progress activity and then launch connection activity...
				Util.mousePadUI = null;
				Intent intent = new Intent(MousePadActivity.this, ConnctionActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("IPADDRESSES", Util.getIpAddress());
				startActivity(intent);
				finish();
			} else {
				pBar.setProgress(p);
			}
		}
	};

	/**
	 * Picks the icon from Util.PC_ZOOM: 0 shows zoom-in, and any other value shows zoom-out.
	 */
	Handler zoomHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (Util.PC_ZOOM == 0) {
					zoom.setImageResource(R.drawable.zoomin);
				} else {
					zoom.setImageResource(R.drawable.zoomout);
				}
			} catch (Throwable t) {
				Util.trace("Lafda Zoom", t.toString());
			}
		}
	};

	Handler kbHideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				keyboard.setVisibility(View.GONE);

			} catch (Throwable t) {
				Util.trace("Lafda Zoom", t.toString());
			}
		}
	};

	/**
	 * requestWindowFeature has to come before setContentView, because Android rejects window
	 * features once content has been set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// To get maximum screen area remove window title
		// Remove Title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Go for Full Screen
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Set to keep Phone ON till you are using the app
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.mouse_pad);

		// Set the orientation
		Util.setOrientation(this, Util.ORIENTATION);
		amIvisible = true;

		lmbBtn = (Button) findViewById(R.id.lmbBtn);
		rmbBtn = (Button) findViewById(R.id.rmbBtn);
		lmbBtn.setOnClickListener(this);
		rmbBtn.setOnClickListener(this);

		//Mouse Button
		mouse = (ImageView) findViewById(R.id.mouseBtn);
		mouse.setOnClickListener(this);
		//Zoom Button
		zoom = (ImageView) findViewById(R.id.zoomBtn);
		zoom.setOnClickListener(this);

		keyboard = (HorizontalScrollView) findViewById(R.id.keyboardScrollView);

		// Published through Util so that onClick and the progress handler can reach the same pad
		// view.
		Util.mousePadUI = (MousePad) findViewById(R.id.mousePadSurface);

		instance = this;

		moreBt = (ImageView) findViewById(R.id.moreBtn);
		moreBt.setOnClickListener(this);

		// Only "PROGRESS", matched without regard to case, turns on the progress screen. Any
		// non-null mode, matching or not, also stops onBackPressed from stopping the server.
		mode = getIntent().getStringExtra("MODE");
		if (mode != null && mode.equalsIgnoreCase("PROGRESS")) {
			adsLayout = (RelativeLayout) findViewById(R.id.adsLayout);
			adsLayout.setBackgroundColor(Color.BLACK);
			if (Util.isAdsPurchased) {
				adsLayout.setVisibility(View.GONE);
			}

			bottomButtonBar = (LinearLayout) findViewById(R.id.bottomButtonBar);
			// INVISIBLE rather than GONE keeps the bar's space in the layout while progress runs.
			bottomButtonBar.setVisibility(View.INVISIBLE);

			Util.mousePadUI.showForProgress();
			progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
			pBar = (ProgressBar) findViewById(R.id.progressBar1);
			progressLayout.setVisibility(View.VISIBLE);
			pBar.setMax(100);
			runProgress();
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("HIDE_KEYBOARD");
		// On API 33 and later an exported flag is required; RECEIVER_NOT_EXPORTED limits the
		// receiver to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(keyboardHide, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(keyboardHide, filter);
		}

		loadAd();
	}

	/**
	 * When ads are bought, it hides the ad layout and drops adView to null. The lifecycle methods
	 * wrap their adView calls in try blocks, so the null is silently ignored there.
	 */
	private void loadAd() {
		try {
			if (!Util.isAdsPurchased) {
			// Lookup your AdView in the layout
			adView = (AdView) findViewById(R.id.adView);
			// Create an ad request. Check logcat output for the hashed device ID to
				// get test ads on a physical device.
				AdRequest adRequest = new AdRequest.Builder()
						.build();

			// Start loading the ad in the background.
			adView.loadAd(adRequest);
			} else {
				// Remove ads layout
				RelativeLayout layout = (RelativeLayout) findViewById(R.id.adsLayout);
				layout.setVisibility(View.GONE);
				if (adView != null) {
					adView.destroy();
				}

				adView = null;
			}
		} catch (Throwable t) {
		}
	}

	public void onBackPressed() {
		Util.trace("BACK Key Pressed................");
		if (keyboard.getVisibility() == View.VISIBLE) {
			keyboard.setVisibility(View.GONE);
			return;
		}

		try {
			// The server is stopped and the shared reference cleared only when the screen was
			// opened without a MODE extra.
			if (mode == null) {
				Util.trace("Stopping Finally");
				Util.remoteServer.stopMe();
				Util.remoteServer = null;
			}
		} catch (Throwable t) {

		}
		// Kill the connection activity also
		terminateConnectionActivity();
		this.finish();
	}

	/**
	 * Sends an implicit broadcast with only the TERMINATE_SELF action; any receiver registered for
	 * that action handles it.
	 */
	private void terminateConnectionActivity() {
		Intent tmpIntent = new Intent();
		tmpIntent.setAction("TERMINATE_SELF");
		sendBroadcast(tmpIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			adView.resume();
		} catch (Throwable t) {

		}
		// Runs on every resume, so a height received while paused is applied when the screen
		// returns.
		overridePadSize();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			adView.pause();
		} catch (Throwable t) {

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			adView.destroy();
		} catch (Throwable t) {

		}
		try {
			unregisterReceiver(keyboardHide);
		} catch (Throwable t) {

		}
		amIvisible = false;
	}

	/**
	 * One hundred steps with a 10 ms sleep each take about one second, plus message handling. An
	 * interrupt or error ends the loop silently, leaving the bar short of 100 and the screen open.
	 */
	private void runProgress() {

		Thread t = new Thread() {
			public void run() {
				try {
					for (int i = 1; i <= 100; i++) {
						Message msg = handler.obtainMessage();
						msg.getData().putInt("progress", i);
				handler.sendMessage(msg);

				// Bring the thread to sleep
				Thread.sleep(10);
				}
				}

				catch (Throwable t) {
				}
			};
		};

		t.start();
	}

	public void stopMe() {
		try {
			finish();
		} catch (Throwable t) {

		}
	}

	/**
	 * The more-button check sits outside the try block; each later branch is tested on its own, so
	 * only the matching view acts.
	 */
	@Override
	public void onClick(View v) {
		if (v == moreBt) {
			showMoreDialog();
		}
		try {
			if (v == zoom && Util.remoteServer != null) {
				// Sends the opposite of the current state: 0 sends setZoom(1), any other value
				// sends setZoom(0). The icon is not changed here but only through
				// updateZoomButton.
				if (Util.PC_ZOOM == 0) {
					// Zoom it
					Util.remoteServer.setZoom(1);
					Toast t = Toast.makeText(MousePadActivity.this, "Full screen ON, Please wait", Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				} else {
					// Zoom Out
					Util.remoteServer.setZoom(0);
					Toast t = Toast.makeText(MousePadActivity.this, "Full screen OFF, Please wait", Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			}

			if (v == lmbBtn) {
				// Clicks go out only while the pad has captured the mouse, using the pad icon's
				// position. With no server neither the click nor the toast happens.
				if (Util.remoteServer != null && Util.mousePadUI.isMouseCaptured) {
					// Last two arguments: (1, -1) for the left button, (-1, 1) for the right
					// below.
					Util.remoteServer.mouseMove(Util.mousePadUI.mouseIcon.getX(), Util.mousePadUI.mouseIcon.getY(), 1, -1);
				} else if (Util.remoteServer != null && !Util.mousePadUI.isMouseCaptured) {
					Toast t = Toast.makeText(MousePadActivity.this, "First, Tap on mouse icon", Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			}

			if (v == rmbBtn) {
				if (Util.remoteServer != null && Util.mousePadUI.isMouseCaptured) {
					Util.remoteServer.mouseMove(Util.mousePadUI.mouseIcon.getX(), Util.mousePadUI.mouseIcon.getY(), -1, 1);
				} else if (Util.remoteServer != null && !Util.mousePadUI.isMouseCaptured) {
					Toast t = Toast.makeText(MousePadActivity.this, "First, Tap on mouse icon", Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			}

			// Each tap flips capture, and the button image and the pad's mouse icon visibility
			// follow the new state.
			if (v == mouse) {
				Util.mousePadUI.isMouseCaptured = !Util.mousePadUI.isMouseCaptured;
				if (Util.mousePadUI.isMouseCaptured) {
					mouse.setImageResource(R.drawable.mousegreen);
				} else {
					mouse.setImageResource(R.drawable.mouse);
				}
				Util.mousePadUI.mouseIcon.setVisible(Util.mousePadUI.isMouseCaptured);
			}
		} catch (Throwable t) {

		}
	}

	/**
	 * Only a positive Util.OVERRIDED_HEIGHT overrides the layout; 0 or less keeps its own height.
	 * For example, 600 sets mousePadLayout to 600 pixels.
	 */
	public void overridePadSize() {
		try {
			Util.trace("Inside", "inside OH= " + Util.OVERRIDED_HEIGHT);
			if (Util.OVERRIDED_HEIGHT > 0) {
				// OVERRIDE PAD SIZE
				RelativeLayout r = (RelativeLayout) findViewById(R.id.mousePadLayout);
				ViewGroup.LayoutParams lp = r.getLayoutParams();
				Log.e("LP HEight", " = " + lp.height);
				lp.height = Util.OVERRIDED_HEIGHT;
				r.setLayoutParams(lp);

			}
		} catch (Throwable t) {
			Util.trace("ERRROR Dimension", t.toString());
			t.printStackTrace();
		}

	}

	/**
	 * The three arrays are parallel, and their index order must match the switch cases 0 to 5; a
	 * new item needs an entry in all three arrays and a matching case.
	 */
	private void showMoreDialog() {
		final Dialog dialog = new Dialog(MousePadActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.more_menu);

		ListView listview = (ListView) dialog.findViewById(R.id.dialogListView);
		String[] appNames = new String[] { "Type Text", "Keyboard", "Set To Best Performance", "Set To Best Quality", "Disconnect", "Back" };
		int[] appicons = new int[] { R.drawable.text, R.drawable.keyboard, R.drawable.performance, R.drawable.quality, R.drawable.screen, R.drawable.misc };
		String[] appDesc = new String[] { "Send text on computer", "Show keyboard with control functions", "Screen gets refresh and update more quickly", "Screen becomes more clear & colorful", "Disconnect from remote computer", "Go back" };

		MyAdapter adapter = new MyAdapter(MousePadActivity.this, appicons, appNames, appDesc);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				switch (position) {
					case 0:
						// Type Text
						try {
							dialog.dismiss();
							Intent i = new Intent(MousePadActivity.this.getApplicationContext(), TextActivity.class);
							startActivity(i);
						} catch (Throwable t) {
							Util.trace("issue ", " = " + t.toString());
						}
						break;
					case 1:
						// keyboard
						try {
							dialog.dismiss();
							if (keyboard.getVisibility() == View.VISIBLE) {
								keyboard.setVisibility(View.GONE);
							} else {
								keyboard.setVisibility(View.VISIBLE);
							}
						} catch (Throwable t) {
							Util.trace("issue ", " = " + t.toString());
						}

						break;
					case 2:
						// Performance
						try {
							dialog.dismiss();
							// Per the item labels, false selects best performance and true selects
							// best quality.
							if (Util.remoteServer != null) {
								Util.remoteServer.setPerformance(false);
							}
						} catch (Throwable t) {
							Util.trace("issue ", " = " + t.toString());
						}
						break;
					case 3:
						// Quality
						try {
							dialog.dismiss();
							if (Util.remoteServer != null) {
								Util.remoteServer.setPerformance(true);
							}
						} catch (Throwable t) {
							Util.trace("issue ", " = " + t.toString());
						}
						break;
					// Disconnect tells the server to disconnect and broadcasts termination, but it
					// does not finish this screen itself.
					case 4:
						// Disconnect
						try {
							dialog.dismiss();
							if (Util.remoteServer != null) {
								Util.remoteServer.manualDisconnect();
							}
							terminateConnectionActivity();
						} catch (Throwable t) {
							Util.trace("issue ", " = " + t.toString());
						}
						break;
					case 5:
						// Back
						try {
							dialog.dismiss();
						} catch (Throwable t) {
							Util.trace("issue ", " = " + t.toString());
						}
						break;
				}
			}
		});

		dialog.show();
	}

	/**
	 * Safe to call from any thread, since the icon change runs in zoomHandler.
	 */
	public void updateZoomButton() {
		zoomHandler.sendMessage(zoomHandler.obtainMessage());

	}

}
