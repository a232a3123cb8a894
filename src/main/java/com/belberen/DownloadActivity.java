/*
 * Lists download links for the desktop installers and serves them through an Installer on port
 * 8080 during a countdown of MAX_WAIT seconds. Each resume creates the installer and a counting
 * thread. The thread sets step and posts to the handler every second, and the handler updates and
 * blinks the timer label. On the last tick, or when Done is pressed, the counter stops and
 * prepareToExit leaves the screen, showing a loaded interstitial first when ads are active.
 * onPause and onDestroy reset the installer and stop the counter.
 */
package com.belberen;

import android.app.Activity;
import android.graphics.Color;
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

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.galderex.utility.Installer;
import com.galderex.utility.Util;

public class DownloadActivity extends Activity implements OnClickListener{

	AdView adView;
	InterstitialAd mInterstitialAd;
public Installer installer;
/**
 * Countdown length in seconds; the loop copies it into an int.
 */
short MAX_WAIT = 180;
Button doneBtn;
TextView secondsWait;
ImageButton shareBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Keeps the device awake while the links are being served.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.download_layout);
		Util.setOrientation(this, Util.ORIENTATION);
		secondsWait = (TextView)findViewById(R.id.timerLbl);
		doneBtn = (Button)findViewById(R.id.doneBtn);
		doneBtn.setOnClickListener(this);
		
		shareBtn = (ImageButton)findViewById(R.id.shareBtn);
		
		shareBtn.setOnClickListener(this);
		
		
		// The caller must supply this extra, because both loops read ip.length directly.
		String[] ip = this.getIntent().getStringArrayExtra("IPADDRESSES");
		TextView winTxt = (TextView)findViewById(R.id.windwosDownloadLinks);
		TextView otherTxt = (TextView)findViewById(R.id.otherDownloadLinks);
		
		for(int i = 0;i < ip.length; i++)
		{
			String url = "http://"+ip[i]+":"+8080+"/window.zip";
			if (i == 0)
				winTxt.setText(winTxt.getText()+"\n\n"+url);
			else
				winTxt.setText(winTxt.getText()+"\n\nOr\n\n"+url);
		}
		
		for(int i = 0;i < ip.length; i++)
		{
			String url = "http://"+ip[i]+":"+8080+"/mac.zip";
			if (i == 0)
				otherTxt.setText(otherTxt.getText()+"\n\n"+url);
			else
				otherTxt.setText(otherTxt.getText()+"\n\nOr\n\n"+url);
		}
		
		
		loadAd();
		
	}
	
	
	private void loadAd() {
		
		try
		{
		if (!Util.isAdsPurchased)
		{
			adView = (AdView)this.findViewById(R.id.adView);
			 AdRequest adRequest = new AdRequest.Builder().build();
			 adView.loadAd(adRequest);
			 // The interstitial is only created on this path, so it stays null when ads are
			 // purchased.
			 initIntAd();
		}else
		{
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.adsLayout);
			layout.setVisibility(View.GONE);
			
			if (adView != null)
				adView.destroy();
			
			adView = null;
		}
		}catch(Throwable t){}
	}
	
	private void initIntAd()
	{
		try
		{
			
		// Create the InterstitialAd and set its listener.
		mInterstitialAd = new InterstitialAd(this);
		// The interstitial is only created here and is loaded later, from onResume.
		mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		mInterstitialAd.setAdListener(new IntAdListener());
		
		}catch(Throwable t){}
	}
	
	
	@Override
	public void onBackPressed() 
	{
		prepareToExit();
	}
	
	/**
	 * Leaves through the interstitial when ads are active and one is loaded; closing the ad
	 * finishes the screen through IntAdListener. Any failure, such as a null interstitial, still
	 * finishes the screen.
	 */
	private void prepareToExit()
	{
		try
		{
		if (!Util.isAdsPurchased) //Show Ad only when Ads are activate.
		{
			if (mInterstitialAd.isLoaded())
				mInterstitialAd.show();
			else
				finish();
		}
		else
		{
			finish();
		}
		}catch(Throwable t){
			finish();
		}
		
	}
	
	
	/**
	 * Closing the interstitial finishes the screen, which completes the exit begun in
	 * prepareToExit.
	 */
	class IntAdListener extends AdListener
	{
		@Override
		public void onAdLoaded() {
		}
		
		@Override
		public void onAdClosed() {
			finish();
		}
		
	}


	private void loadIntAd() 
	{
		try
		{
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			mInterstitialAd.loadAd(adRequestBuilder.build());		
		}catch(Throwable t){}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		try
		{
			if (adView != null)
				adView.resume();
		}catch(Throwable p){}
		
		try
		{
			// The purchased check short-circuits first, so a null interstitial is never touched
			// when ads are off; an already loaded ad is not requested again.
			if (!Util.isAdsPurchased && !mInterstitialAd.isLoaded())
				loadIntAd();
		}catch(Throwable t){}
		
		
		// A fresh Installer and counter start on every resume, so the countdown restarts from
		// MAX_WAIT after each pause.
		startInstaller();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		try
		{
			if (adView != null)
				adView.pause();
		}catch(Throwable p){}
		
		resetInstaller();
		stopCounter();
	}
	
	@Override
	protected void onDestroy() 
	{
		
		try
		{
			if (adView != null)
				adView.destroy();
		}catch(Throwable p){}
		
		resetInstaller();
		stopCounter();
		
		super.onDestroy();
	}
	
	   
		Thread th = null;
		boolean isRunning = false;
		int step = 0;
		
		public void startInstaller()
		{
			// Serves on 8080, the port written into the displayed URLs.
			installer = new Installer(this, 8080);

			startCounter();
		}
			
		private void startCounter()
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
						if (secondsWait != null)
						{
							// Waits 300 ms before the first tick.
							sleep(300);
							// Counts from 180 down to 1, giving 180 ticks; the first message shows
							// step 180 and the last shows step 1. The loop breaks early once
							// isRunning is cleared or th is replaced.
							int i = MAX_WAIT;
							for (; i >= 1; )
							{
								if (!isRunning || th != this)
									break;
								step = i;
								handler.sendMessage(handler.obtainMessage());
								sleep(1000);
								i--;
							}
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
	
	
		/**
		 * Runs on the UI thread and reads step, which the counting thread has just set.
		 */
		Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				try
				{
					secondsWait.setText(" Available for "+step+" Seconds.");
					// The colour turns red once step reaches 5 and is never set back.
					if (step <= 5)			
					secondsWait.setTextColor(Color.RED);	
				
					if (secondsWait.getVisibility() == View.VISIBLE)
						secondsWait.setVisibility(View.INVISIBLE);
					else
						secondsWait.setVisibility(View.VISIBLE);
					
					
					// Step 1 is the final tick, about 180.3 seconds after the counter started, so
					// the screen stops serving and exits.
					if (step == 1)
					{
						stopCounter();
						prepareToExit();
					}
				}catch(Throwable t){}
			};
		};
		
		
		/**
		 * Resets and drops the installer, then clears the flag and th so the counting loop breaks
		 * at its next check.
		 */
		public void stopCounter()
		{
			try
			{
					installer.resetInstaller();
					installer = null;
			}catch(Throwable t1){}
			
			try
			{
				if (installer != null)
					installer.stopInstaller();
			}catch(Throwable s){}
			
			try
			{
				isRunning = false;
				th = null;
			}catch(Throwable t){
				Util.trace("Stop issue  = "+t);
			}
		
			
		}
		
		/**
		 * A null installer only throws inside the try, so this is harmless to call before
		 * startInstaller or after stopCounter.
		 */
		public void resetInstaller()
		{
			try
			{
				installer.resetInstaller();
			}catch(Throwable t){}
		}
		
		
		@Override
		public void onClick(View v) 
		{
			if (v == doneBtn)
			{
				stopCounter();
				 prepareToExit();
			}
			else if (v == shareBtn)
			{
				// Shares both labels' full text as displayed, including anything they held before
				// the URLs were appended.
				String[]  links =  { ((TextView)findViewById(R.id.windwosDownloadLinks)).getText().toString(), ((TextView)findViewById(R.id.otherDownloadLinks)).getText().toString() };
				Util.shareHostId(DownloadActivity.this, "Download Links", links);
			}
		}
		
	
}
