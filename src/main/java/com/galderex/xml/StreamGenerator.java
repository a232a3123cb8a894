package com.galderex.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Keeps a text so that it can be read back as a stream.
 */
public class StreamGenerator {

	byte[] saved = new byte[0];

	public void saveStream(String text) throws UnsupportedEncodingException {
		saved = text.getBytes("UTF-8");
	}

	public InputStream getSavedInputStream() {
		return new ByteArrayInputStream(saved);
	}
}
