/*
 * Sets up process-wide state at application start. It keeps the application context in a static
 * field, starts Parse with its local datastore, picks a disk cache directory and creates the media
 * loader's cache directory.
 */
package com.rensazo.cene;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.parse.Parse;

import java.io.File;

public class CeneApp
	extends Application {

	private static Context mAppContext;
	private static String mCacheDir;

	@Override
	public void onCreate() {
		mAppContext = getApplicationContext();

		Parse.enableLocalDatastore(this);
		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");

		// Detect whether there's external storage and use it
		mCacheDir = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable() ?
                        mAppContext.getExternalCacheDir().getPath() :
                        mAppContext.getCacheDir().getPath();

       makeCacheDir(MediaLoader.getCacheDir());
	}

	public static synchronized Context getAppContext() {
		return mAppContext;
	}

	public static String getDiskCacheDir() {
		return mCacheDir;
	}

	/**
	 * Creates the directory and any missing parents when absent. Failures are printed and
	 * swallowed, so callers get no signal.
	 */
	public static void makeCacheDir(String dir) {
		try {
			File cache = new File(dir);
			if(!cache.exists()) { cache.mkdirs(); }
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
