package com.galderex.utility;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the desktop application's packages from the assets over HTTP, from when it is made until
 * it is stopped.
 */
public class Installer extends NanoHTTPD {

	Context context;

	public Installer(Context context, int port) {
		super(port);
		this.context = context;
		try {
			start();
		} catch (IOException e) {
			Util.trace("Installer issue " + e);
		}
	}

	@Override
	public Response serve(IHTTPSession session) {
		String uri = session.getUri();
		if (uri.equals("/window.zip") || uri.equals("/mac.zip")) {
			try {
				ByteArrayOutputStream file = new ByteArrayOutputStream();
				SaveOnSDCard.copy(context.getAssets().open(uri.substring(1)), file);
				return newFixedLengthResponse(Response.Status.OK, "application/zip",
						new ByteArrayInputStream(file.toByteArray()), file.size());
			} catch (IOException e) {
				Util.trace("Installer issue " + e);
			}
		}
		return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
	}

	/**
	 * Stops serving and frees the port.
	 */
	public void resetInstaller() {
		stop();
	}

	public void stopInstaller() {
		stop();
	}
}
