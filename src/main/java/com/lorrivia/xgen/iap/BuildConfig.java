package com.lorrivia.xgen.iap;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
