/*
 * Builds an on-screen function-key pad at the bottom of its parent: nine columns of three buttons
 * inside a horizontal scroller. Every button reports to onTouch. On release, onTouch logs the
 * label and, only when Util.remoteServer is set, either broadcasts the HIDE_KEYBOARD action for
 * "Hide" or passes the label to the server's controlKey. setVisible switches between VISIBLE and
 * INVISIBLE, so the pad keeps its space in the layout while hidden.
 */
package com.galderex.utility;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class KeyboardUI extends RelativeLayout implements View.OnTouchListener{
	Context 		context;
	/**
	 * Column i shows first[i], second[i] and third[i] from top to bottom, so the loop in design
	 * needs the other two arrays to be at least as long as first. The labels are also the key
	 * names sent to controlKey, and "Hide" is matched by exact text.
	 */
	String 			first[]		=		{ "Hide", "Up", "Down", "PgUp", "Enter", "F1", "F2", "F3", "F4"};
	String 			second[]	=		{ "Bsp",  "Left","Right","PgDn", "F5", "F6", "F7", "F8", "F9"};
	String 			third[]		=		{ "Del",  "Esc", "Tab","Home", "End", "F10","F11","F12","Print"};
	/**
	 * Only setVisible changes this flag. The constructors never set the view's visibility, so
	 * isVisible() answers false until the first setVisible call, even while the pad is showing.
	 */
	boolean 		isVisible	=		false;	
	
	public KeyboardUI(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.context 		= context;
	    
	    RelativeLayout.LayoutParams param = 
			new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		// For a parent-alignment rule, the second argument only needs to be non-zero to switch it
		// on.
		param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.ALIGN_BOTTOM);
	    setLayoutParams(param);
        // design builds its children with context, so it has to run after the field is assigned.
        design();
	}  
	
	public KeyboardUI(Context context) {
		super(context);
        this.context 		= context;
	    
	    RelativeLayout.LayoutParams param = 
			new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.ALIGN_BOTTOM);
	    setLayoutParams(param);
        design();
	}  
	
    public void setVisible(boolean flag) {
		this.isVisible = flag;
		if(isVisible){
			this.setVisibility(View.VISIBLE);
		}else{
			this.setVisibility(View.INVISIBLE);
		}
	}	
	public boolean isVisible() {
		return isVisible;
	}
	
  private void design(){
	  try{
		  	LinearLayout main = new LinearLayout(context);
		  	main.setOrientation(LinearLayout.HORIZONTAL);
		  	main.setBackgroundColor(Color.DKGRAY);
		  	
		  	LinearLayout.LayoutParams paramForMain = 
						    		new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		   	main.setLayoutParams(paramForMain);
		   	main.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		  	
		  	for(int i =0; i< first.length;i++){
		  		
		  		LinearLayout column = new LinearLayout(context);
		  		column.setOrientation(LinearLayout.VERTICAL);
		  		
			  	Button b = new Button(context);
			  	b.setHighlightColor(Color.RED);
			  	b.setText(first[i]);
			  	b.setOnTouchListener(this);
			  	column.addView(b);
			  	
			  	Button b1 = new Button(context);
			  	b1.setHighlightColor(Color.RED);
			  	b1.setText(second[i]);
			  	b1.setOnTouchListener(this);
			  	column.addView(b1);
			  	
			  	Button b2 = new Button(context);
		  		b2.setHighlightColor(Color.RED);
			  	b2.setText(third[i]);
			  	b2.setOnTouchListener(this);
			  	column.addView(b2); 	
			  	
			  	main.addView(column);
		  	}
		  	
		  	HorizontalScrollView hScroll = new HorizontalScrollView(context);
		  	hScroll.setFadingEdgeLength(0);
			hScroll.addView(main);
			
			RelativeLayout finalLayout = new RelativeLayout(context);
			RelativeLayout.LayoutParams finalLayoutParam = 
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
			finalLayoutParam.addRule(RelativeLayout.ALIGN_BOTTOM);
		    finalLayout.setLayoutParams(finalLayoutParam);
			finalLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			
			finalLayout.addView(hScroll);
				
			addView(finalLayout);  
	      }catch(Throwable t){
	    	  
	      }
}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try{
		// Acting only on ACTION_UP sends one key per tap, on release, rather than one on every
		// touch event.
		if(v instanceof Button && event.getAction()== MotionEvent.ACTION_UP){
			Button b = (Button) v;
			Util.trace("Button Touched", " = "+b.getText());
			if(Util.remoteServer != null){
				if(b.getText().equals("Hide")){
					Intent tmpIntent = new Intent();
					tmpIntent.setAction("HIDE_KEYBOARD");
					context.sendBroadcast(tmpIntent); 
				}else{
					// Appending "" turns the button's CharSequence label into the String the
					// server call takes.
					Util.remoteServer.controlKey(b.getText()+"");
				}
			}
			
		}
		}catch(Throwable t){
			Util.trace("Touch issue ", " = "+t);	
		}
		// Returning false leaves the event unconsumed, so the Button still handles it and shows
		// its pressed state.
		return false;
	}
	

}
