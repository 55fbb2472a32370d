/*
 * On application creation, runs the subclass's debug setup and then its directory creation, in
 * that order.
 */
package com.velvodex.androidutils;

import android.app.Application;

public abstract class BaseApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		setupDebug();
		createDir();
	}

	public abstract void setupDebug();

	public abstract void createDir();

}
