/*
 * Shows the host addresses this device can be reached at, starts a RemoteServer on port 2345 and
 * blinks the host label while the screen is in front. The addresses come from the IPADDRESSES
 * string array in the launching intent. The server is kept in the shared Util.remoteServer so the
 * cancel button can stop it. A private receiver finishes the screen on a TERMINATE_SELF broadcast.
 * onResume starts a background thread that posts to the handler once a second, and onPause stops
 * it.
 */
package com.belberen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galderex.utility.RemoteServer;
import com.galderex.utility.Util;


public class ConnctionActivity extends Activity {

	AdView adView;
	ImageButton shareBtn;
	
	/**
	 * The action is compared ignoring case; the receiver is registered in onCreate and must stay
	 * paired with the unregister in onDestroy.
	 */
	BroadcastReceiver terminator = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			
			if (arg1.getAction().equalsIgnoreCase("TERMINATE_SELF"))
				finish();
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.connection_layout);
		shareBtn = (ImageButton)findViewById(R.id.shareBtn);
		Util.setOrientation(this, Util.ORIENTATION);
		
		Button cancel = (Button)findViewById(R.id.cancelBtn);
		hostLabel = (TextView)findViewById(R.id.hostLbl);
		
		// The caller must supply this extra, because the loop reads ip.length directly; for
		// {"a","b"} the label ends up as "a\n\nOr\n\nb".
		String[] ip = this.getIntent().getStringArrayExtra("IPADDRESSES");
		
		TextView ips = (TextView)findViewById(R.id.ipAddress);
		
		ips.setText("");
		for (int i =0;i < ip.length;i++)
		{
			if (i == 0)
				ips.setText(ip[i]);
			else
				ips.setText(ips.getText()+"\n\nOr\n\n"+ip[i]);
		}
		
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try
				{
					// Wrapped so that a failing or absent server still lets the screen close.
					Util.remoteServer.stopMe();
				}catch(Throwable s){}
				
				finish();
			}
		});
		
		shareBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Shares the raw addresses from the intent, not the label text.
				String[]  links =  ConnctionActivity.this.getIntent().getStringArrayExtra("IPADDRESSES");
				Util.shareHostId(ConnctionActivity.this, "HOST ID", links);
				
			}
		});
		
		
		
		
		// Stored in the shared Util field so the cancel handler, and any other code reading it,
		// can reach the same server.
		Util.remoteServer = new RemoteServer(this, 2345);
		
		instance = this;
		IntentFilter filter = new IntentFilter();
		filter.addAction("TERMINATE_SELF");
		// On Android 13 and later the receiver is marked not exported, so only broadcasts from
		// inside this app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(terminator, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(terminator, filter);
		}
		
		loadAd();
		
			}

	
	/**
	 * Requests a banner only while ads are not purchased; otherwise it hides the ad area and
	 * releases any existing view. Any failure is swallowed, leaving the screen without ads.
	 */
	private void loadAd() {
		
		try
		{
		if (!Util.isAdsPurchased)
		{
			adView = (AdView)this.findViewById(R.id.adView);
			 AdRequest adRequest = new AdRequest.Builder().build();
			 adView.loadAd(adRequest);
		}
		else
		{
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.adsLayout);
			layout.setVisibility(View.GONE);
			
			if (adView != null)
				adView.destroy();
			
			adView = null;
		}
		
		}catch(Throwable t){}
		
	}
	
	
	@Override
	protected void onDestroy() {

		try
		{
			if (adView != null)
				adView.destroy();
		}catch(Throwable p){}
		
		 unregisterReceiver(terminator);
		// Cleared only if it still points here, so an older screen being destroyed cannot clear a
		// newer screen's reference.
		if (instance == this)
			instance = null;
		super.onDestroy();
	
	}
	
	
	
/**
 * Set in onCreate so other code can reach the live screen; cleared in its onDestroy.
 */
public static ConnctionActivity instance;
 
private TextView hostLabel;


/**
 * th marks the one thread allowed to keep looping; the UI thread writes these fields and the blink
 * thread reads them.
 */
Thread th = null;
boolean isRunning = false;
int step = 0;


/**
 * Clearing both makes the running loop fail its check and end after its current one-second sleep.
 */
public void stopCounter()
{
	try
	{
		isRunning = false;
		th = null;
	}catch(Throwable t){}
}

@Override
protected void onPause() {
	super.onPause();
	
	try
	{
		if (adView != null)
			adView.pause();
	}catch(Throwable p){}
	
	stopCounter();
}

@Override
protected void onResume() {
	super.onResume();
	
	try
	{
		if (adView != null)
			adView.resume();
	}catch(Throwable p){}
	
	startCounter();
}



/**
 * Created on the UI thread during construction, so it runs there; each message flips the label,
 * giving a two-second blink cycle at one message per second.
 */
Handler handler = new Handler() {
	public void handleMessage(android.os.Message msg) {

		try
		{
		
			if (hostLabel.getVisibility() == View.VISIBLE)
				hostLabel.setVisibility(View.INVISIBLE);
			else
				hostLabel.setVisibility(View.VISIBLE);

			
		}catch(Throwable t){}
		 
	};
};

/**
 * Replaces any previous thread, which ends at its next check as it is no longer th.
 */
public void startCounter()
{
	try
	{
		th = null;
	}catch(Throwable t){}
	
	th = new Thread() 
	{
		public void run() 
		{
			try
			{
				isRunning = true;
				
				// The loop ends once stopCounter clears isRunning or a newer startCounter replaces
				// th.
				while(isRunning && th == this)
				{
					handler.sendMessage(handler.obtainMessage());
					sleep(1000);
				}
			
			}
			catch(Throwable t)
			{
				Util.trace("Issue   =  "+t);
			}
		};
	};
	
	th.start();
}
	
}
