package com.privotec.mobile.services;

import android.content.Context;

import com.google.inject.Singleton;

import java.io.File;

/**
 * The services' handle on the Android context, which the game activity gives it at start.
 */
@Singleton
public class ApplicationService {
	private Context context;

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * These helpers use the context, so they need setContext to have run; getExternalFilesDir
	 * gives null when shared storage is unavailable.
	 */
	public File getExternalFilesDir() {
		return context.getExternalFilesDir(null);
	}

	public String getCacheDirPath() {
		return context.getCacheDir().getAbsolutePath();
	}

	public File getPrivateDir(String name) {
		return context.getDir(name, Context.MODE_PRIVATE);
	}
}
