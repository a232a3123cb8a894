/*
 * Lets the user type text: Send passes the whole field to Util.remoteServer.sendText and shows a
 * toast, and Cancel closes the screen.
 */
package com.belberen;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galderex.utility.Util;

public class TextActivity extends Activity implements OnClickListener {

	Button cancel, send;
	EditText text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.text_editor);

		// Set the orientation
		Util.setOrientation(this, Util.ORIENTATION);

		cancel = (Button) findViewById(R.id.cancelBtn);
		send = (Button) findViewById(R.id.sendBtn);
		text = (EditText) findViewById(R.id.textToType);
		cancel.setOnClickListener(this);
		send.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		if (v == cancel)
			this.finish();
		// With no server the call throws and the catch swallows it, so no toast appears; after a
		// send the screen stays open for more text.
		if (v == send) {
			// send text
			try {
				Util.remoteServer.sendText(text.getText().toString());
				Toast t = Toast.makeText(TextActivity.this, "Text sent.....", Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			} catch (Throwable t) {

			}
		}
	}

}
