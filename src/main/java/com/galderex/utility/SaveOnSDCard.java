/*
 * Runs as an AsyncTask. onPreExecute shows a progress dialog on the main thread, doInBackground
 * copies each package from the assets to the app's external files folder, and onPostExecute closes
 * the dialog and reports the folder or a failure. The installer's HTTP responses share the copy
 * helper.
 */
package com.galderex.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the desktop application's packages to the app's folder on the device's storage, which a
 * computer sees over a USB cable, and tells the user where they are.
 */
public class SaveOnSDCard extends AsyncTask<String, Void, File> {

	static final String[]	PACKAGES	=	{ "window.zip", "mac.zip" };
	Activity				activity;
	ProgressDialog			progress;

	public SaveOnSDCard(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		progress = ProgressDialog.show(activity, "", "Copying files, please wait...");
	}

	@Override
	protected File doInBackground(String... params) {
		try {
			File folder = activity.getExternalFilesDir(null);
			folder.mkdirs();
			for (String name : PACKAGES)
				copy(activity.getAssets().open(name), new FileOutputStream(new File(folder, name)));
			return folder;
		} catch (Throwable t) {
			Util.trace("SD Card issue " + t);
			// Any failure yields null, including a null folder that makes mkdirs throw, and
			// onPostExecute turns null into the failure message.
			return null;
		}
	}

	@Override
	protected void onPostExecute(File folder) {
		try {
			// A failure to dismiss is ignored so the message below still shows.
			progress.dismiss();
		} catch (Throwable t) {
		}
		String message = folder == null ? "The files could not be copied."
				: "The files are saved in\n" + folder.getAbsolutePath()
						+ "\n\nConnect the phone with a USB cable and copy them to the computer.";
		new AlertDialog.Builder(activity).setTitle("SD Card").setMessage(message)
				.setPositiveButton("OK", null).show();
	}

	/**
	 * Copies in to out and closes both.
	 */
	static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			// Reads until read returns zero or -1, and the finally closes both streams even when a
			// read or write throws.
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} finally {
			in.close();
			out.close();
		}
	}
}
