/*
 * A dialog listing rows, each with an icon, a title and optional second and third lines, that
 * reports which row was tapped. Callers append rows and then show the dialog. append stores a
 * Device in m_Devices, the list CustomAdapter reads. getView turns each Device into a
 * CustomAdapterView, either building a new row or rebinding a recycled one through setItem. A tap
 * dismisses the dialog and passes the row position and popupName to the listener, so one listener
 * can tell several popups apart.
 */
package com.galderex.utility;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belberen.R;

import java.util.ArrayList;
import java.util.List;

public  class Popup extends Dialog{
	
	PopupList 				list;
	PopupItemListener		listener;
	String 					popupName				= "";
	/**
	 * Lets the inner list reach this dialog so it can dismiss it when a row is tapped.
	 */
	Popup					me						=	this;
	
	public Popup(Context context, String popupName) {
		super(context);
		this.popupName			=			popupName;
		list					=			new PopupList(context);
		list.setFocusable(true);
		list.setFadingEdgeLength(0);

		list.setHeaderDividersEnabled(true);
		list.setFooterDividersEnabled(true);
		
		list.setBackgroundResource(R.drawable.bg);
		list.setScrollingCacheEnabled(false);
		setContentView(list);
	}
	
	public void setPopupListener(PopupItemListener pListener){
		this.listener			=			pListener;
	}
	
	public void append(Bitmap icon, String text, String subText) {
		list.append(icon, text, subText);
	}
	
	public void showDialog(){
		show();
	}
	
	public class PopupList extends ListView implements AdapterView.OnItemClickListener {
		
		Context context;
		ArrayList<Device> m_Devices;
		CustomAdapter lvAdapter;
		/**
		 * Read only when a row is built, so setTextColor affects rows created after the call, not
		 * ones already built.
		 */
		int textColor					= Color.rgb(255, 255, 255);
		/**
		 * Stays -1 until a row is tapped.
		 */
		long selectedItem				=	-1;
		
		public PopupList(Context context) {
			super(context);
			this.context = context;
			m_Devices = new ArrayList<Device>();
			lvAdapter = new CustomAdapter(this.context, m_Devices);
			setAdapter(lvAdapter);
			setOnItemClickListener(this);
		}
		
		public void setTextColor(int r, int g, int b){
			textColor = Color.rgb(r,g,b);
		}
		
		public void append(Bitmap icon, String text, String subText){
			ImageView ivLogo = new ImageView(context);
			ivLogo.setImageBitmap(icon);
			Device device = new Device(text, subText, ivLogo);
			m_Devices.add(device);
		}
		
		public void append(Bitmap icon, String text, String subText, String altText){
			ImageView ivLogo = new ImageView(context);
			ivLogo.setImageBitmap(icon);
			Device device = new Device(text, subText, altText, ivLogo);
			m_Devices.add(device); 
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
			// The dialog is dismissed before the listener runs; with no listener, the choice is
			// only stored in selectedItem.
			me.dismiss();
			// arg3 is the id from getItemId, which equals the row position.
			selectedItem			=			arg3;
			if(listener != null){
			listener.onPopupItemSelect(selectedItem, popupName);
			}
		}
		
		public long getSelected(){
			return selectedItem;
		}
		
		public class CustomAdapter extends BaseAdapter {

			public static final String LOG_TAG = "BI::CA";
			private List<Device> deviceList;
			private Context context;

			public CustomAdapter(Context context, List<Device> deviceList) {
				this.context = context;
				this.deviceList = deviceList;
			}
			
			/**
			 * The adapter holds the same list object as m_Devices, so this empties the popup's
			 * rows as well.
			 */
			public void clearMe() {
				deviceList.removeAll(deviceList);
			}

			@Override
			public int getCount() {
				return deviceList.size();
			}

			@Override
			public Object getItem(int position) {
				return deviceList.get(position);
			}

			@Override
			public long getItemId(int position) {
				// The id is the position, and it is the itemId the listener receives.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				CustomAdapterView cv;
				if (convertView == null) {
					
					// Get single device object from device list on the
					// specified position
					Device device = deviceList.get(position);

					// Create CustomAdapterView passing single device object
					cv = new CustomAdapterView(context, device);
				} else {
					// Reuses a recycled row by overwriting its fields and lines.
					cv = (CustomAdapterView) convertView;
					Device temp = deviceList.get(position);

					// Set new device in our custom view
					cv.setItem(temp);
				}
				return cv;
			}
		}
		
		/**
		 * One row's data. The three-argument constructor sets the alternate text to "", which
		 * keeps that line out of the row.
		 */
		public class Device {
			private String m_menu;
			private String m_menu_subtext;
			private String m_menu_alternate_text;
			private ImageView icon;
			
			public Device(String m_menu, String m_menu_subtext, ImageView icon) {
				this.m_menu = m_menu;
				this.m_menu_subtext = m_menu_subtext;
				this.icon = icon;
				this.m_menu_alternate_text = "";
			}
			
			public Device(String m_menu, String m_menu_subtext, String alternateText, ImageView icon) {
				this.m_menu = m_menu;
				this.m_menu_subtext = m_menu_subtext;
				this.icon = icon;
				this.m_menu_alternate_text = alternateText;
			}

			public String getM_menu() {
				return m_menu;
			}

			public void setM_menu(String m_menu) {
				this.m_menu = m_menu;
			}

			public String getM_menu_subtext() {
				return m_menu_subtext;
			}

			public void setM_menu_subtext(String m_menu_subtext) {
				this.m_menu_subtext = m_menu_subtext;
			}

			public ImageView getIcon() {
				return icon;
			}

			public void setIcon(ImageView icon) {
				this.icon = icon;
			}
			
			private void setM_menu_alternate_text(String m_menu_alternate_text) {
				this.m_menu_alternate_text = m_menu_alternate_text;
			}

			private String getM_menu_alternate_text() {
				return m_menu_alternate_text;
			}
			
		}

		public class CustomAdapterView extends LinearLayout {

			ImageView 				imageIcon;
			TextView 				menuText;
			TextView 				subText;
			TextView 				altText;
			ColorStateList			colorStat		= new ColorStateList(
															new int[][] {
																	new int[] { Color.rgb(0, 255, 0) },
																	new int[0] },
																	new int[] { Color.rgb(255, 128, 192),
																			Color.BLACK });

			public CustomAdapterView(Context context, Device item) {
				super(context);
				this.addItem(item);
			}

			public void setItem(Device item) {
				// The icon's bitmap is read back from its drawable. The cast holds for icons set
				// by append, since setImageBitmap wraps the bitmap in a BitmapDrawable.
				BitmapDrawable drawable = (BitmapDrawable) item.getIcon()
						.getDrawable();
				Bitmap bitmap = drawable.getBitmap();
				imageIcon.setImageBitmap(bitmap);
				menuText.setText(item.getM_menu());
				subText.setText(item.getM_menu_subtext()); 
				altText.setText(item.getM_menu_alternate_text());
				// Only the item's non-empty lines are shown, and a row with only a title is centred
				// vertically.
				LinearLayout textPanel = (LinearLayout) menuText.getParent();
				// Both lines are removed before the conditional re-adds. This keeps the order
				// title, sub-text, alternate text, and never adds a view that already has a
				// parent; removing a view that is not a child does nothing.
				textPanel.removeView(subText);
				textPanel.removeView(altText);
				if (!"".equals(item.getM_menu_subtext())) {
					textPanel.addView(subText);
				}
				if (!"".equals(item.getM_menu_alternate_text())) {
					textPanel.addView(altText);
				}
				textPanel.setGravity("".equals(item.getM_menu_alternate_text()) && "".equals(item.getM_menu_subtext())
						? Gravity.CENTER_VERTICAL : Gravity.TOP);
			}

			/**
			 * Builds the row's views once: the icon on the left and a vertical text panel filling
			 * the remaining width. Only the title is added here; setItem fills the texts and adds
			 * the other two lines when they have content.
			 */
			public void addItem(Device item) {
				setOrientation(LinearLayout.HORIZONTAL); 
				setPadding(0, 6, 0, 6);

				LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				iconParams.setMargins(6, 0, 10, 0);

				imageIcon = new ImageView(context);
				addView(imageIcon, iconParams);

				LinearLayout.LayoutParams textPanelParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				LinearLayout textPanel = new LinearLayout(context);
				textPanel.setOrientation(LinearLayout.VERTICAL);

				menuText = new TextView(context);
				menuText.setTextSize(16);
				menuText.setTextColor(textColor);
				menuText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
				textPanel.addView(menuText);

				subText = new TextView(context);
				subText.setTextSize(13);
				subText.setTextColor(textColor);
				
				altText = new TextView(context);
				altText.setTextSize(13);
				altText.setTextColor(textColor);

				addView(textPanel, textPanelParams);
				setItem(item);
			}
		}
	}
}
