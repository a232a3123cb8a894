/*
 * Lists other apps with an icon, a name and a description through MyAdapter, built from three
 * parallel arrays, and opens the store details page of the tapped app. Each tap checks whether the
 * Play Store app is present and uses a market: link if so, or a web link to the same page
 * otherwise. A banner ad is loaded while Util.isAdsPurchased is false and is paused, resumed and
 * destroyed with the activity; otherwise the ad area is hidden. The orientation saved in
 * Util.ORIENTATION is applied when the screen is created.
 */
package com.belberen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galderex.utility.MyAdapter;
import com.galderex.utility.Util;

public class MoreAppActivity extends Activity {
	AdView adView;
	ListView listview;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Requested before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.more_apps);	
		Util.setOrientation(this, Util.ORIENTATION);
		initId();
		loadAd();
	}
	
	private void initId(){
		listview=(ListView)findViewById(R.id.appList);
		// appNames, appicons and appDesc are parallel, and index i in each describes the same row.
		// That index is also the case number in the click switch, so adding, removing or
		// reordering an app means editing all three arrays and the switch together.
		String[] appNames=new String[]{"Camera-XL","Remote PC Share","Remote PCS Share(Paid)","My Art","Neon Flash Light","Popup",
				"Humming Bird","1980 Puzzle","Call Logger","Voice Recorder"};
		int[] appicons=new int[]{R.drawable.cameraxl,R.drawable.rps_free,R.drawable.rps_paid,R.drawable.myart,R.drawable.neonflashlight,R.drawable.popup_icon,
				R.drawable.humming,R.drawable.puzzle,R.drawable.call_logger,R.drawable.voice_recorder};
		String[] appDesc=new String[]{"Design camera picture before capture, Apply different styles, effect & decorate with cool frames and gadgets",
				"Remotly connect with coumputer using android mobile, Connect with any GUI based operating system.",
				"Remotly connect with coumputer using android mobile, Connect with any GUI based operating system.",
				"Create fancy collage of facebook album pictures, Share with friends / email /MMS etc",
				"Use mobile as a torche, use your device's camera LED / flash as a torch",
				"See preview of important Text messages immediately on screen without unlocking the phone, it's non-widget application.",
				"Use your wings and guide your little flying friend past the cactus weeds who have taken over the sky and leave. Be careful not to fly too close to the cactus or they will poison you and your trail will come to an end.",
				"Its puzzle game which was used to play a lot in 1980 in Asian countries by 80\u2019s kid, in this game needs to arrange blocks in sequence, as block get s their correct position a puzzled picture gets its correct shape.",
				"It\u2019s Automatic Call Recorder which records all calls on phone with your permission. Efficient call recorder for your smart phone. High quality auto call recorder. Using this application call recording becomes easy. Records all call content automatically with your permission and let you listen to it at any time!",
				"Voice Recorder designed for high quality long-time sound recording, Record important communication instantly"
		};
		
		// MyAdapter takes icons, names and descriptions as separate arrays, so all three must have
		// the same length.
		MyAdapter adapter = new MyAdapter(this,appicons,appNames,appDesc);
		listview.setAdapter(adapter);
		// Switches on list position, not id: positions 0 to 9 each open one app's page, and any
		// other position does nothing. Any failure, such as no activity able to handle the link,
		// is swallowed.
		listview.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Checked on every tap, so the link form follows whether the store app is
					// installed at that moment.
					boolean isPlay=isGooglePlayInstalled(MoreAppActivity.this);
					
					switch(position){
						// Each case puts the same app id into one of two forms: a market: details
						// link when the store app is present, or the store's web details page
						// otherwise.
						case 0: 
								if(isPlay){
									intent.setData(Uri.parse("market://details?id=com.camftp"));
									MoreAppActivity.this.startActivity(intent);
								}else{
									intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.camftp"));
									MoreAppActivity.this.startActivity(intent);
								}
							break;
						case 1: 
							if(isPlay){
								intent.setData(Uri.parse("market://details?id=com.belberen"));
								MoreAppActivity.this.startActivity(intent);
							}else{
								intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.belberen"));
								MoreAppActivity.this.startActivity(intent);
							}
						break;
						case 2: 
								if(isPlay){
									intent.setData(Uri.parse("market://details?id=com.remotemousepaid"));
									MoreAppActivity.this.startActivity(intent);
								}else{
									intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.remotemousepaid"));
									MoreAppActivity.this.startActivity(intent);
								}	
							break;
						case 3: 
							if(isPlay){
								intent.setData(Uri.parse("market://details?id=com.facebookart"));
								MoreAppActivity.this.startActivity(intent);
							}else{
								intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.facebookart"));
								MoreAppActivity.this.startActivity(intent);
							}	
						break;
					case 4: 
						if(isPlay){
							intent.setData(Uri.parse("market://details?id=com.neon.flashlight"));
							MoreAppActivity.this.startActivity(intent);
						}else{
							intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.neon.flashlight"));
							MoreAppActivity.this.startActivity(intent);
						}
					break;
					case 5: 
						if(isPlay){
							intent.setData(Uri.parse("market://details?id=com.popup"));
							MoreAppActivity.this.startActivity(intent);
						}else{
							intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.popup"));
							MoreAppActivity.this.startActivity(intent);
						}
					break;
					
					case 6: 
						if(isPlay){
							intent.setData(Uri.parse("market://details?id=com.galderex.hummy"));
							MoreAppActivity.this.startActivity(intent);
						}else{
							intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.galderex.hummy"));
							MoreAppActivity.this.startActivity(intent);
						}
					break;
					
					case 7: 
						if(isPlay){
							intent.setData(Uri.parse("market://details?id=com.galderex.bpuzzle"));
							MoreAppActivity.this.startActivity(intent);
						}else{
							intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.galderex.bpuzzle"));
							MoreAppActivity.this.startActivity(intent);
						}
					break;
					
					case 8: 
						if(isPlay){
							intent.setData(Uri.parse("market://details?id=com.galderex.logger"));
							MoreAppActivity.this.startActivity(intent);
						}else{
							intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.galderex.logger"));
							MoreAppActivity.this.startActivity(intent);
						}
					break;
					
					case 9: 
						if(isPlay){
							intent.setData(Uri.parse("market://details?id=com.galderex.voicerecorder"));
							MoreAppActivity.this.startActivity(intent);
						}else{
							intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.galderex.voicerecorder"));
							MoreAppActivity.this.startActivity(intent);
						}
					break;
					
					}
				}catch(Throwable t){}
			}});
	}
	
	 /**
	  * Returns true only when the com.android.vending package is found and its label is neither
	  * null nor exactly Market; a missing package gives false through the caught
	  * NameNotFoundException.
	  */
	 public boolean isGooglePlayInstalled(Context ctx) {
	       boolean app_installed = false ;
	       PackageManager pm = ctx.getPackageManager();
	       try {
	           PackageInfo info = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
	           final String label = (String) info.applicationInfo.loadLabel(pm);
	           app_installed = label != null && !label.equals("Market");
	           } catch (PackageManager.NameNotFoundException e) {
	             app_installed = false;
	       }
	       return app_installed ;
	  }
	
	/**
	 * Loads a banner while ads are not purchased; otherwise hides the ad layout and destroys and
	 * clears any existing adView so the lifecycle hooks skip it. Errors are swallowed, so a
	 * missing view leaves the screen without ads.
	 */
	private void loadAd(){	
		try{
		if(Util.isAdsPurchased==false) {
			adView = (AdView) this.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder()
					.build();
			adView.loadAd(adRequest);
		}else{
			((RelativeLayout)findViewById(R.id.adsLayout)).setVisibility(View.GONE);
		  if(adView!=null){
				adView.destroy();
			}
			adView=null;
		} 
		}catch(Throwable t){}
	}
	
	
	@Override
	protected void onPause() {	
		super.onPause();
		try{
			// The null check makes pause a no-op when ads are purchased or the banner was never
			// set up.
			if(adView!=null){
				adView.pause();
			}
		}catch(Throwable t){}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		try{
			// As in onPause, resume is skipped when no banner was set up.
			if(adView!=null){
				adView.resume();
			}
		}catch(Throwable t){}
	}
	
	@Override
	protected void onDestroy() {
		// The banner is destroyed after the superclass call, and the adView reference is not
		// cleared afterwards.
		super.onDestroy();
		try{
			if(adView!=null){
				adView.destroy();
			}	
		}catch(Throwable t){}
	}
	
}
