package com.lanbetec.drive.sync.pro;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
