/*
 * Shows a remote computer's screen on a SurfaceView and turns touches into remote mouse moves or
 * local panning. onDraw paints, back to front: black, the scaled pad background, the remote image
 * clipped to the phone screen, a fading touch ring, the mouse icon and a disconnect banner. It
 * then invalidates itself so frames keep coming. The drawing objects are built in initSurface,
 * which each surfaceChanged calls, so drawing depends on that callback having run. With
 * isMouseCaptured set, a drag moves the icon and its release sends mouseMove; otherwise, at
 * Util.PC_ZOOM 1, a drag pans the image in steps of 10 and the release sends clipMove with the new
 * offset.
 */
package com.galderex.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.belberen.R;

public  class MousePad extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener, PopupItemListener{
	
	//UI
	public Drawing 			mouseIcon;
	Drawing					mousePad;

	//Reference to Context
	Context					context;
	
	/**
	 * Set only by showForProgress and not cleared anywhere in this class. While true, onDraw
	 * paints plain black and onTouch ignores all input.
	 */
	boolean					isProgressDemoMode	= 			false; 
			
	int						buttonY				= 			0;
	public Drawing 			remoteImage			=			null;
	String					alertMsg[]			=			null;
	
	int						pHeight				=			0;
	int						tx, ty				=			0;
	
	/**
	 * The ring's state, together with tx, ty, alpha and touchColor, is written by the thread
	 * playTouch starts and read by onDraw on the UI thread.
	 */
	private boolean			isPlayTouch			= 			false;
	private int				radius				=			1;
	private int 			touchColor			=			Color.GREEN;
	int						alpha				=			255;
	boolean					goodForUP			=			false;
	
	/**
	 * Decides what a drag means: true moves the mouse icon, false pans the remote image.
	 */
	public boolean 			isMouseCaptured		=			false;			
	float 					mouseX 				= 			0;
	float 					mouseY 				= 			0;
	/**
	 * Last touch point, set on ACTION_DOWN and on every pan step. Each step's direction is
	 * therefore measured from the previous move event, not from where the finger first landed.
	 */
	float 					previousX			= 			0;
	float 					previousY			= 			0;
	short					DIRECTION			= 			-1;
	short 					DIRECTION_UP		=			0;
	short 					DIRECTION_DOWN      =			1;
	short 					DIRECTION_LEFT  	=			2;
	short 					DIRECTION_RIGHT 	=			3;
	
	/**
	 * Offset of the remote image inside the view. Panning keeps it between (phone size minus PC
	 * size) and 0, so it is zero or negative whenever the PC side is larger.
	 */
	public int 				bmpX				=			0;
	public int 				bmpY				=			0;
	/**
	 * Turns true on the first pan step and is not reset in this class. Until then, a release in
	 * pan mode sends nothing.
	 */
	boolean					clipProcessed		= 			false;
	
	public boolean			disconnectPopup		=			false;
	
	String	connectedPopup						= "ConnectedPopup"; 
	Popup currentPopup							=		null;	

	//private variables
	private SurfaceHolder 	mSurfaceHolder;
	
	public MousePad(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSurfaceHolder 		= 		getHolder();
		mSurfaceHolder.addCallback(this);
		this.context		=		context;		
		// SurfaceView turns off its own drawing by default; this enables onDraw, which draws the
		// whole pad.
		setWillNotDraw(false);
	}	
	
	private void initSurface(SurfaceHolder holder){
		mousePad			=		new Drawing(context, R.drawable.bg, false);
		
		try{		
			Util.screenWidth		= holder.getSurfaceFrame().right;
			Util.screenHeight		= holder.getSurfaceFrame().bottom;
			Util.trace("MousePad Width / Height   "+Util.screenWidth+" , "+Util.screenHeight);
			Bitmap m			=	 Util.getMousePadImage();
			if(m != null)
				mousePad.setBitmap(m);
			else
				Util.trace("MousePad bmp is null");
			
		}catch(Throwable t){Util.trace("MousePad Issue "+t);}
				
		mouseIcon			=		new Drawing(context, R.drawable.mouseicon, false);
		mouseIcon.setPoints(new Point(0, 0));
		mouseIcon.setVisible(false);
		
		remoteImage			=		new Drawing(context, -1, false);
		
		setFocusable(true);	
		// initImages scales the pad bitmap to Util.screenWidth, so it must come after the width is
		// read above.
		initImages();	
		setOnTouchListener(this); 
		disableMouseButtons();
	}	

	public void disableMouseButtons(){
	}
	private void initImages(){
			Bitmap b  = mousePad.getBitmap();			
			Util.trace("INIIT............. W = "+Util.screenWidth+" , "+Util.screenHeight);
			mousePad.setBitmap(Bitmap.createScaledBitmap(b, Util.screenWidth, Util.getMobileScreenHeight(), false));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		try{
			
			if(isProgressDemoMode){
				canvas.drawColor(Color.BLACK);
				invalidate();
				return;
			}
						
			canvas.drawColor(Color.BLACK);
			mousePad.drawBitmap(canvas);
						
			Rect r = new Rect(0, 0, Util.screenWidth, Util.getMobileScreenHeight());
			// Everything drawn after this, the remote image included, is cut to the phone screen
			// area.
			canvas.clipRect(r);
			
			remoteImage.drawBitmap(canvas);	
			
			if(isPlayTouch){
				GraphicsUtil.paintRunningTimer(canvas, tx, ty, radius, alpha, touchColor);
			}
			
			mouseIcon.drawBitmap(canvas);
					
			if(disconnectPopup){
				Util.paintPopup(canvas, "Disconnected..", Util.screenWidth, Util.screenHeight);						
			}
			
		}catch(Throwable t){
		
			// A failure skips the rest of the frame; the invalidate below still schedules the next
			// one.
			System.gc();
			Util.trace("Paint error "+t);
						
		}
		
		invalidate();
	}
 
	
	/**
	 * Places a ring at the mouse icon and animates it on a new thread. 19 steps of 25 ms take
	 * alpha from 255 to 27 and radius from 1 to 20, about half a second in all. onDraw shows the
	 * ring only while isPlayTouch is true.
	 */
	private void playTouch(int color){
		tx				=			(int) mouseIcon.getX();
		ty				=			(int) mouseIcon.getY();
						
		isPlayTouch		=			false;
		final int touchColorTemp	=			color;
		Thread touchPlay = new Thread(){
			public void run(){
				// Start process of playing touch
				isPlayTouch		=			true;
				alpha			=			255;
				radius			=			1;
				touchColor		=			touchColorTemp;
				for(int initVal = 1; initVal<20 && isPlayTouch; initVal++){
					try{ 
						alpha -= 12;
						radius++;
						sleep(25);
					}catch(InterruptedException e){}
					}				
				isPlayTouch		=			false;
			}
		};
		touchPlay.start();	
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(!disconnectPopup && !isProgressDemoMode){
								
			handleNavigation(v, event);
		}		
		// Returning true consumes every event, which keeps the rest of a gesture's MOVE and UP
		// events coming to this view even while input is ignored.
		return true;
	}
	
	private void handleBottomButtons(View v, MotionEvent event){
		event.getAction();
		event.getAction();
		event.getAction();
	}
	private void resetbuttons(){
	}
	private void handleNavigation(View v, MotionEvent event){
		
		if(event.getAction() == MotionEvent.ACTION_DOWN ){
			previousX		= 	event.getX();
			previousY		= 	event.getY();
		}
		
		if(event.getAction() == MotionEvent.ACTION_MOVE ){
			if(isMouseCaptured){
				// In captured mode the icon just follows the finger; nothing is sent until
				// release.
				mouseIcon.setPoints(event.getX(), event.getY());
			}else if(Util.PC_ZOOM == 1){
				processRemoteNavigation(event);
			} 
			
		}
		 
		if(event.getAction() == MotionEvent.ACTION_UP ){
			if(isMouseCaptured){
				mouseIcon.setPoints(event.getX(), event.getY());
				mouseX			=			event.getX();
				mouseY			=			event.getY();
				if(Util.remoteServer != null && Util.isSocketConnected){
					// Only the final position goes to the server, with -1 passed for both short
					// arguments on every release.
					Util.remoteServer.mouseMove(event.getX(), event.getY(), (short)-1, (short)-1);
				}
			}else{
				if(!clipProcessed){
					
				}else{
					// Sends the offset reached by panning; nothing goes out while disconnected or
					// at any zoom other than 1.
					if(Util.PC_ZOOM == 1 && Util.remoteServer != null && Util.isSocketConnected){
						Util.remoteServer.clipMove(bmpX, bmpY);
					}
				}
			}
			resetbuttons(); 
		}
	} 
	
	/**
	 * Each move event shifts the image by a fixed 10 pixels on every axis that changed, however
	 * far the finger went, so a slow drag pans as far per event as a fast one. Dragging right or
	 * down raises the offset, so the image follows the finger.
	 */
	private void processRemoteNavigation(MotionEvent event){
		float 	mX 								= 	event.getX();
		float 	mY 								= 	event.getY();
		boolean left 							= 	false;
		boolean right							= 	false;
		boolean up								= 	false;
		boolean down							= 	false;
		
		try{
		int difference 							= 	10;
		boolean horizontalChange 				= 	false;
		boolean verticalChange					=	false;
				
		//Calculate Horizontal movement
		if(mX < previousX){
			left	=	true;
			}else if(mX > previousX){ 
			right	=	true;
			}
		previousX	=	mX;
					
		//Calculate Vertical movement
			if(mY < previousY){
			up		=	true;
			}else if(mY > previousY){
			down		=	true;
			}
		previousY	=	mY;
					
			if(left || right){
					
					if(right){
					bmpX += difference;
					// Keeps the image's left edge from moving right of the view's left edge.
					if(bmpX > 0){
					bmpX = 0;
					}
					clipProcessed			=		true;
					horizontalChange		=		true;
					}
					
					if(left){
					bmpX -= difference;
					// Keeps the image's right edge from passing the view's right edge. Example:
					// with a 480-wide phone and a 1280-wide PC, a step from -795 gives -805; since
					// 805 + 480 >= 1280, the offset is set to 480 - 1280 = -800.
					if((Math.abs(bmpX)+Util.getMobileScreenWidth())>= Util.PC_WIDTH){
					bmpX = Util.getMobileScreenWidth()-Util.PC_WIDTH;
					}
					clipProcessed			=		true;
					horizontalChange		=		true;
					}
					}
			
					if(up || down){
						Util.trace("UP / DOWN = "+up+" / "+down);
					if(down){
					bmpY += difference;
					if(bmpY > 0){
					bmpY = 0;
					Util.trace("fial bmpY set To "+bmpY);
					}
					clipProcessed			=		true;
					verticalChange			=		true;
					}
					
					if(up){
						bmpY -= difference;
						// The same limit applied vertically, using the phone height and
						// Util.PC_HEIGHT.
						if((Math.abs(bmpY)+Util.getMobileScreenHeight())>= Util.PC_HEIGHT){
						bmpY = Util.getMobileScreenHeight()-Util.PC_HEIGHT;
					}
					clipProcessed			=		true;
					verticalChange			=		true;
					}	
		}
			

		if(horizontalChange){
			remoteImage.setX(bmpX);
		}
			
		if(verticalChange){
			remoteImage.setY(bmpY);
		}
		
		}catch(Throwable t){
			
		}
	}
	
	public void handleMenu(){
	}
	
	/**
	 * The order of appends fixes the item ids onPopupItemSelect receives, from 0 for Type Text to
	 * 5 for Back. Keeping the dialog in currentPopup lets dismissPopupIfOpen close it later.
	 */
	private void showConnectedPopup(Context context){		
		Popup p = new Popup(context, connectedPopup);
		p.setTitle("Select Option");
		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.text);
		p.append(icon, "Type Text", "Send text on computer");

		icon = BitmapFactory.decodeResource(getResources(), R.drawable.keyboard);
		p.append(icon, "Keyboard", "Keyboard with control functions");
		
		icon = BitmapFactory.decodeResource(getResources(), R.drawable.performance);
		p.append(icon, "Set To Best Performance", "Screen gets refresh more quickly");

		icon = BitmapFactory.decodeResource(getResources(), R.drawable.quality);
		p.append(icon, "Set To Best Quality", "Screen gets more clear & colorful");
		
		icon = BitmapFactory.decodeResource(getResources(), R.drawable.screen);
		p.append(icon, "Disconnect", "Disconnect from computer");
			
		icon = BitmapFactory.decodeResource(getResources(), R.drawable.misc);
		p.append(icon, "Back", "Go back");
				
		p.setPopupListener(this);
		currentPopup		=		p;
		p.show();
	}
	
	public void dismissPopupIfOpen(){
		try{
			if(currentPopup != null){
				currentPopup.dismiss();
			}
		}catch(Throwable t){}
	}
		
	public void setRemoteImage(Bitmap b, int x, int y, int serverZoom){
		try{
			if(b == null){
				Util.trace("Remote Bitmap is null");
			}else{
				Util.trace("Remote Bitmap is not null");
			}
			remoteImage.setBitmap(b);
			
		}catch(Throwable t){
			Util.trace("Remote BMP issue 2"+t);
		}
	}
	
	public void updateRemoteImage(Bitmap b, int x, int y, int serverZoom){
		try{
		// Panning only works at zoom 1, so at any other zoom the offset is reset and the image is
		// drawn from the top-left corner.
		if(Util.PC_ZOOM != 1){
				bmpY		=				0;
				bmpX		=				0;
				remoteImage.setPoints(0f, 0f);
		}
			
		Util.trace("ST - 1 "+remoteImage);
		
		if(remoteImage.getBitmap() == null){
			// With no image yet, one is generated at the full PC size first so the tile has
			// somewhere to land.
			remoteImage.generateBitmap(Util.PC_WIDTH, Util.PC_HEIGHT);
		}
			Bitmap rb						=	Bitmap.createBitmap(remoteImage.getBitmap());
		Util.trace("ST - 2");
			Canvas c						=	new Canvas(rb);
		Util.trace("ST - 3");
			Paint p							=	new Paint();
		Util.trace("ST - 4");
			// The tile goes at the absolute values of x and y, so a tile reported at (-100, 50) is
			// drawn at (100, 50).
			c.drawBitmap(b, Math.abs(x), Math.abs(y), p);
		Util.trace("ST - 5");
			remoteImage.setBitmap(rb);
			
		}catch(Throwable t){
			Util.trace("Remote BMP issue 1"+t);
			
		}finally{
		System.gc();	
		}
	}
	
	public void setReceivedCords(int actualX, int actualY, int serverZoom){
	}
	
	public void showTextScreen(){
	}
	
	@Override
	public void onPopupItemSelect(long itemId, String popupName) {
		try{
			// Selections from other popups are ignored. Item ids are list positions, so ids 1
			// (Keyboard) and 5 (Back) match no case and do nothing.
			if(popupName.equalsIgnoreCase(connectedPopup)){
				switch((int)itemId){
				case 0:
					showTextScreen();
					break;
				case 2:
						setPerformance(false);
					break;
				case 3:
					setPerformance(true);
					break;
				case 4:
					cancelConnection();
					break;
				}
				
			}
			
		}catch(Throwable t){
			
		}
		
	}
	
	private void setPerformance(boolean perform){
		}
	private void cancelConnection(){
		}
	public void controlKey(String text){
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
		// Runs on every size or format change, including the first one after creation. Each run
		// rebuilds all drawings and the remote image, and puts the icon back at 0,0.
		initSurface(holder);		
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}
	public void showForProgress() {
		isProgressDemoMode					=		true;
	}
}
