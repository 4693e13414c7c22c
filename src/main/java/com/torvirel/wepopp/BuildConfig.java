package com.torvirel.wepopp;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
