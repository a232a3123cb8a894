/*
 * Shows the app's main menu as a list of rows and turns each tapped row into an action: a popup,
 * another activity, an in-app purchase or exit. Each row carries a fixed item id, and that id, not
 * the list position, picks the action. Banner ads load only while Util.isAdsPurchased is false;
 * otherwise the ad area is hidden and the purchase row is left out. Two Popup choosers are told
 * apart by the name string they are built with and report back through onPopupItemSelect. Purchase
 * results arrive through itemPurchaseStatus and onActivityResult, and onActivityResult also closes
 * the wait dialog opened before the purchase starts.
 */
package com.belberen;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galderex.utility.Popup;
import com.galderex.utility.PopupItemListener;
import com.galderex.utility.SaveOnSDCard;
import com.galderex.utility.Util;
import com.galderex.utility.purchase.PurchaseItem;
import com.galderex.utility.purchase.PurchaseStatusListener;

import java.util.ArrayList;

public class MainMenuActivity extends Activity implements PopupItemListener, PurchaseStatusListener {
	AdView adView;
	private ListView listview;	
	ProgressDialog progressDialog = null;
	
	/**
	 * Popup names: onPopupItemSelect compares the name it receives against these, ignoring case,
	 * to tell which chooser the choice came from, so the two must stay distinct.
	 */
	String orientationPopup="Orieantation";
	String downloadOption="DownloadPopup";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both window calls come before setContentView, because Android requires a window feature
		// to be requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);			
		setContentView(R.layout.mainmenu);
		// init runs before loadAd, and both read Util.isAdsPurchased, so the purchase row and the
		// ad area agree for this creation of the activity.
		init();
		loadAd();
	}

	private void loadAd(){
		// The flag is read only here at creation; a later change through itemPurchaseStatus does
		// not alter this screen until the activity is created again.
		if(Util.isAdsPurchased==false) {
			// A failure finding or loading the banner is swallowed so the menu still opens; the
			// lifecycle hooks check adView for null before using it.
			try{
				adView = (AdView) this.findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}catch(Throwable t){}
			initIntAd();
		}else{
			((RelativeLayout)findViewById(R.id.adsLayout)).setVisibility(View.GONE);
		}
	}
	private void initIntAd(){
	}

	private void loadIntAd(){
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		try{
			if(adView!=null){
				adView.resume();
			}
		}catch(Throwable t){}
		
		try{
			// Each return to the menu clears the height override and stops and releases any
			// running remote server, but keeps the Util.remoteServer reference; only onDestroy and
			// the Connect and Exit rows set it to null.
			Util.OVERRIDED_HEIGHT=0;
			if(Util.remoteServer!=null){
				Util.remoteServer.stopMe();
				Util.remoteServer.release();
			}
		}catch(Throwable t){}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try{
			if(adView!=null){
				adView.pause();
			}
		}catch(Throwable t){}
	}
	
	public void onBackPressed() {
		showExitPopup();
	}
	
	@Override
	protected void onDestroy() {
		try{
			if(adView!=null){
				adView.destroy();
			}
		}catch(Throwable t){}
		
		// Resets and drops any remote server and clears the shared mouse pad UI, after the banner
		// is destroyed and before the superclass destroy runs.
		try{
			if(Util.remoteServer!=null){
				Util.remoteServer.resetAll();
				Util.remoteServer=null;
			}
			Util.mousePadUI=null;
		}catch(Throwable t){}
		super.onDestroy();
	}
	
	 private void init() { 
			try {			  
				// Each row is appended with a fixed item id that onListClicked switches on; the
				// ids do not shift when a row is skipped.
				MenuAdapter adapter = new MenuAdapter(this);
				adapter.append("Download", "Install desktop application on computer", R.drawable.download,0);
				adapter.append("Connect", "Connect with remote computer for sharing", R.drawable.connect,1);
				adapter.append("Screen Orientation", "Change screen orientation to Portrait or Landscape", R.drawable.orient,2);
				adapter.append("FAQs", "Faq's about this application",R.drawable.help,3);
				adapter.append("Troubleshooting", "Troubleshooting tips",R.drawable.trouble,4);
				adapter.append("More", "Get more cool application and games",R.drawable.getmore,5);					
				// When ads are already purchased this row is skipped, so positions and ids
				// diverge: the list then has 7 rows and Exit sits at position 6 but keeps id 7.
				if(Util.isAdsPurchased==false){
					adapter.append("Remove Advertisement", "In-App purchase to remove advertisement",R.drawable.remove_ad,6);
				}
				adapter.append("Exit", "Exit the application", R.drawable.exit, 7);

				listview = (ListView) findViewById(R.id.mainMenuListView);
				listview.setDrawingCacheEnabled(false);
				listview.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				adapter.notifyDataSetInvalidated();
				listview.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							Util.trace("Id Hit", " =  "+position);
							// The click position is mapped to the stored item id, so the skipped
							// purchase row does not change the action of the rows after it.
							onListClicked(((MenuAdapter)listview.getAdapter()).getItemIndex(position));
						}
					});
			} catch (Throwable e) { }
		}
	 /**
	  * Takes an item id from MenuAdapter.getItemIndex and runs the matching action; an id outside
	  * 0 to 7 does nothing.
	  */
	 public void onListClicked(long itemId) {
	        Intent intent = null;
			switch ((int) itemId) {
				case 0:	
					showDownloadPopup();					
				break;
					
				case 1:
					// Any previous server is stopped and the shared reference cleared before a new
					// session starts.
					try{
						if(Util.remoteServer!=null){
							Util.remoteServer.stopMe();
						}
						Util.remoteServer=null;
					}catch(Throwable t){}
					String[] ipAddresses = Util.getIpAddress();
					
					// When Util.getIpAddress returns null an error message is shown and no
					// activity is started.
					if(ipAddresses == null) {
						Util.showUrlErrorMsg(this);
					} else {
						Util.mousePadUI = null;
						intent = new Intent(this, MousePadActivity.class);
						// CLEAR_TOP closes any activities above an existing MousePadActivity in
						// the task; the PROGRESS mode is passed as an extra.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("MODE", "PROGRESS");
						startActivity(intent);
					}
					break;
				case 2:
					showOrientationPopup();
					break;
				case 3: // Faq
					 intent = new Intent(this, CommonActivity.class);
					// FAQ and troubleshooting open the same CommonActivity and are told apart only
					// by SCREENID, 0 or 1.
					intent.putExtra("SCREENID", 0);					 
					startActivity(intent);
					break;
				case 4: // Troubleshooting
					 intent = new Intent(this, CommonActivity.class);
					 intent.putExtra("SCREENID", 1);
					startActivity(intent);
					break;					
				case 5:
					 intent = new Intent(this, MoreAppActivity.class);
					startActivity(intent);
					break;
				case 6:
					// The wait dialog shown here is dismissed only in onActivityResult for the
					// matching request code.
					showPaymentProgress(true);
					PurchaseItem pi = new PurchaseItem(this);
					pi.connectForPurchase();
					break;		
				case 7:
					try{
						if(Util.remoteServer!=null){
							Util.remoteServer.resetAll();
							Util.remoteServer=null;
						}
					}catch(Throwable t){}
					try{
						this.finish();
					}catch(Throwable t){
						this.finish();
					}	
					break;
						
			}
		}
	 /**
	  * Shows a non-cancelable wait dialog when show is true and dismisses the current one when
	  * false; errors from dialog calls are caught and one more dismiss is tried.
	  */
	 public void showPaymentProgress(boolean show){
			if(show==false){
				try{
					// If no dialog was ever opened, progressDialog is null here and the catch
					// absorbs the failure.
					progressDialog.dismiss();
					progressDialog=null;
				}catch(Throwable t){
					try{
						if(progressDialog!=null){
							progressDialog.dismiss();
						}	
					}catch(Throwable e){}
				}
			}else{
				try{
					progressDialog = new ProgressDialog(this);
				    progressDialog.setMessage("Please wait");
				    progressDialog.setCancelable(false);
				    progressDialog.show();
				}catch(Throwable t){
					try{
						if(progressDialog!=null){
							progressDialog.dismiss();
						}	
					}catch(Throwable e){}
				}
			}
		}
		
		 /**
		  * Four parallel lists, filled only through append, describe the rows: index i in each
		  * belongs to the same row. getItem and getItemId return fixed values, so callers map
		  * positions through getItemIndex.
		  */
		 public class MenuAdapter extends BaseAdapter {
				private ArrayList<String> texts=new ArrayList<String>();
				private ArrayList<String> subTexts=new ArrayList<String>();
				private ArrayList<Integer> icon=new ArrayList<Integer>();
				private ArrayList<Integer> itemId=new ArrayList<Integer>();
				private final Activity context;

				  public MenuAdapter(Activity context) {
					  this.context = context;				  
				  }
				  
				  /**
				   * Returns the item id stored for a row position; a position at or beyond
				   * getCount throws.
				   */
				  public int getItemIndex(int idx){
					  return itemId.get(idx);
				  }
				  public void append(String menu,String subText,int iconId,int itemNumberId){
					   texts.add(menu);
					   subTexts.add(subText);
					   icon.add(iconId);
					   itemId.add(itemNumberId);
				   }
				  
				  class ViewHolder {
				    public TextView menuText;
				    public TextView menuSubText;
				    public ImageView menuIcon;
				  }

				  /**
				   * Reuses the recycled row when the list passes one and inflates menu_row only
				   * for new rows, caching its three views in a ViewHolder tag. Any error is traced
				   * and the row is returned as it stands.
				   */
				  @Override
				  public View getView(int position, View convertView, ViewGroup parent) {
					    View rowView = convertView;
					    try{
					    if (rowView == null) {
					    	rowView = context.getLayoutInflater().inflate(R.layout.menu_row, null);
					      // configure view holder
					      ViewHolder viewHolder = new ViewHolder();
					      viewHolder.menuText = (TextView) rowView.findViewById(R.id.rowLineFirst);
					      viewHolder.menuSubText = (TextView) rowView.findViewById(R.id.rowLineSecond);
					      viewHolder.menuIcon = (ImageView) rowView.findViewById(R.id.rowIcon);
					      rowView.setTag(viewHolder);
					    }
					    
					    // fill data
					    ViewHolder holder = (ViewHolder) rowView.getTag();
					    holder.menuText.setText(texts.get(position));
					    holder.menuSubText.setText(subTexts.get(position));
					    holder.menuIcon.setImageResource(icon.get(position));
					    }catch(Throwable t){
					    	Util.trace("Issue Adapter", " = "+t);
					    }
					    return rowView;
				  }

				@Override
				public int getCount() {					
					return texts.size();
				}



				@Override
				public Object getItem(int position) {					
					return null;
				}

				@Override
				public long getItemId(int position) {					
					return 0;
				}
			}
	 
	 /**
	  * Builds the orientation chooser; onPopupItemSelect treats id 0 as Portrait and 1 as
	  * Landscape and ignores any other id.
	  */
	 private void showOrientationPopup() {  
			Popup p = new Popup(this,orientationPopup); 
			p.setTitle("Select Screen Orientation"); 
			
			Bitmap icon;			
			icon = BitmapFactory.decodeResource(getResources(), R.drawable.portrait); 
			p.append(icon,  "Portrait","Vertical Orientation");
			icon = BitmapFactory.decodeResource(getResources(), R.drawable.landscape); 
			p.append(icon,  "Landscape","Horizontal Orientation");
			icon = BitmapFactory.decodeResource(getResources(), R.drawable.misc); 
			p.append(icon,  "Cancel","Go Back");			
			p.setPopupListener(this);
			p.show();						
		} 
	 
	 /**
	  * Asks before leaving: Yes dismisses the dialog and finishes the activity, No only dismisses
	  * it. onBackPressed calls this in place of the default back action.
	  */
	 private void showExitPopup() {
		 final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.exit_dialog);
			Button yes=(Button)dialog.findViewById(R.id.yesButton);
			Button no=(Button)dialog.findViewById(R.id.noButton);
			
			yes.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					try{
						MainMenuActivity.this.finish();
					}catch(Throwable t){
						MainMenuActivity.this.finish();
					}			
				}
			});
			no.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View view) {
					dialog.dismiss();						
				}
			});			
			dialog.show(); 
		 
	 }	
	 
	 /**
	  * Builds the download chooser; onPopupItemSelect acts on id 0 for Internet and 1 for SD Card
	  * and ignores any other id.
	  */
	 private void showDownloadPopup() {  
			Popup p = new Popup(this,downloadOption); 
			p.setTitle("Select Download Option");  
			Bitmap icon;
				
			icon = BitmapFactory.decodeResource(getResources(), R.drawable.web); 
			p.append(icon,  "Internet","Download directly from web");
			icon = BitmapFactory.decodeResource(getResources(), R.drawable.sdcard); 
			p.append(icon,  "SD Card","Download through USB cable");
			icon = BitmapFactory.decodeResource(getResources(), R.drawable.misc); 
			p.append(icon,  "Back","Go Back");
			p.setPopupListener(this);
			p.show();				
		} 	
	 
	@Override
	public void onPopupItemSelect(long itemId, String popupName) {		
		// Both name checks run on every call, but since the two names differ, at most one switch
		// acts.
		if(popupName.equalsIgnoreCase(orientationPopup)){
			switch((int) itemId) {
				case 0:
					Util.ORIENTATION=0;
					// The choice is stored in Util.ORIENTATION so that later screens, such as
					// MoreAppActivity, apply it when they are created.
					Util.setOrientation(this, Util.ORIENTATION);					
				break;
					
				case 1: 
					Util.ORIENTATION=1;
					Util.setOrientation(this, Util.ORIENTATION);					
				break;					
			}
		}		
		if(popupName.equalsIgnoreCase(downloadOption)){
			switch((int) itemId) {
				case 0:
					String[] ipAddresses = Util.getIpAddress();
					
					if(ipAddresses == null) {
						Util.showUrlErrorMsg(this);
					} else {
						Intent intent = new Intent(this, DownloadActivity.class);
						// The address array goes to DownloadActivity as the IPADDRESSES extra.
						intent.putExtra("IPADDRESSES", ipAddresses);
						startActivity(intent);
					}										
				break;
					
				case 1: 
					SaveOnSDCard saveOnSDCard = new SaveOnSDCard(this);
					saveOnSDCard.execute("");
				break;					
			}
		}
	}
		/**
		 * Handles only request code 148019: it closes the purchase wait dialog and, on RESULT_OK,
		 * shows a centred toast asking for a restart, since ads and menu rows are set at creation.
		 */
		protected void onActivityResult(int requestCode, int resultCode, Intent data){			
			if(requestCode==148019){
				showPaymentProgress(false);				
				int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				if (resultCode == Activity.RESULT_OK){					
					Toast t=Toast.makeText(this, "Please restart the application.", Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					t.show();						
				}
			}
		}

		@Override
		public void itemPurchaseStatus(String itemName, boolean isPurchased) {
			
			Util.trace("Item Purchase statis is "+isPurchased);
			// Only the item named remove_ad, ignoring case, updates the shared flag; loadAd and
			// init read it only when an activity is created.
			if(itemName.equalsIgnoreCase("remove_ad")){
				Util.isAdsPurchased=isPurchased;
			}
			
		}	
		
		/**
		 * Ad listener whose onAdClosed finishes this activity; onAdLoaded does nothing.
		 */
		class IntAdListener extends AdListener {			 
				public void onAdLoaded() {					
				}
				@Override
				public void onAdClosed() {
					MainMenuActivity.this.finish();
				}
		}
}
