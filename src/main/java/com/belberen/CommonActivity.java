/*
 * Shows one help text, in portrait or landscape as the shared orientation says, with the FAQs or
 * the troubleshooting tips chosen from the intent's SCREENID.
 */
package com.belberen;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.galderex.utility.Util;

/**
 * Help screen: SCREENID 0 shows the FAQs, 1 the troubleshooting tips.
 */
public class CommonActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_layout);
		Util.setOrientation(this, Util.ORIENTATION);

		// A missing SCREENID reads as 0 and so gives the FAQs; any other value gives
		// troubleshooting.
		boolean faq = getIntent().getIntExtra("SCREENID", 0) == 0;
		setTitle(faq ? R.string.faq_title : R.string.troubleshooting_title);
		((TextView) findViewById(R.id.commonText)).setText(faq ? R.string.faq_text : R.string.troubleshooting_text);
	}
}
