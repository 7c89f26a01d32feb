/*
 * Loads a Drawable from a string: one containing "http:" is opened as a URL, and anything else is
 * read as a file path. The stream is always closed, and an IOException is logged and returns null.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads a Drawable from an http URL or from a local file path.
 */
public class DrawableManager {

	public Drawable fetchDrawable(String urlString) {
		try {
			InputStream is = urlString.contains("http:") ? new URL(urlString).openStream()
					: new FileInputStream(urlString);
			try {
				// createFromStream can itself return null for bytes it cannot decode.
				return Drawable.createFromStream(is, urlString);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			Log.d("DrawableManager", "fetchDrawable failed " + e.getMessage());
			return null;
		}
	}
}
