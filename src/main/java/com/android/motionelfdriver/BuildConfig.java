package com.android.motionelfdriver;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
