/*
 * Runs once per process before any component starts. It initialises the ActiveAndroid database
 * that the models and queries use, gives the universal image loader its default configuration, and
 * plants a Timber debug tree so that log calls are printed.
 */
package com.ixrilix.residency;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import timber.log.Timber;

/**
 * The application: sets up the database, the image loader and logging.
 */
public class NchApplication extends Application {

	public static final boolean DEBUG = false;

	@Override
	public void onCreate() {
		super.onCreate();
		ActiveAndroid.initialize(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		Timber.plant(new Timber.DebugTree());
	}
}
