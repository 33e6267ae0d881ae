/*
 * Application subclass that publishes itself through a static getter, creates a main-thread
 * Handler and the storage directories at startup, and offers helpers to register lifecycle
 * tracking, decide debug mode and look up the current process name.
 */
package com.rendalia.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.rendalia.base.base.permission.ActivityStack;
import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.util.TemplatePrefs;

import java.io.File;
import java.util.List;

public class BaseApplication extends Application {
	/**
	 * Set in attachBaseContext, which runs before onCreate, so getInstance returns null only
	 * before the base context is attached.
	 */
	private static BaseApplication instance;
	public static BaseApplication getInstance() {
		return instance;
	}

	private static String tag = "MyApplication";
	public static boolean debugEnabled = true;
	private Handler mainHandler = null;

	public Handler getMainHandler() {
		return mainHandler;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Bound to the main looper, so work posted through getMainHandler runs on the UI thread;
		// the getter returns null until onCreate runs.
		mainHandler = new Handler(getMainLooper());
		StoragePaths.ensureDirectories();
	}

	@Override
	protected void attachBaseContext(Context base) {
		instance = this;
		super.attachBaseContext(base);
	}

	public void registerAppLifecycle() {
		ActivityStack.getInstance().register(this);
	}


	/**
	 * The stored flag wins: once the marker file on external storage has been seen, true is saved,
	 * so later launches stay in debug mode even after the file is deleted; with neither flag nor
	 * file, debug mode is switched off.
	 */
	protected void checkDebugMode(String debugEnabledFile) {
		boolean debugEnabled = TemplatePrefs.getBoolean("DebugModeEnabled", false);
		if (!debugEnabled) {
			File switcherFile = new File(Environment.getExternalStorageDirectory(), debugEnabledFile);
			boolean exist = switcherFile.exists();
			if (exist) {
				BaseApplication.debugEnabled = true;
				TemplatePrefs.putBoolean("DebugModeEnabled", true);
			} else {
				BaseApplication.debugEnabled = false;
			}
		} else {
			BaseApplication.debugEnabled = true;
		}
	}

	/**
	 * Matches this process's pid against the running app processes; returns an empty string when
	 * the service or list is null or no entry matches.
	 */
	protected String getCurrentProcessName() {
		int pid = android.os.Process.myPid();
		ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (mActivityManager != null) {
			List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = mActivityManager.getRunningAppProcesses();
			if (runningAppProcesses != null) {
				for (ActivityManager.RunningAppProcessInfo it : runningAppProcesses) {
					if (it.pid == pid) {
						return it.processName;
					}
				}
			}
		}
		return "";
	}

}
