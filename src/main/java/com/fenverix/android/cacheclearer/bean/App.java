/*
 * Holds one app's package name, display name, icon and cache size.
 */
package com.fenverix.android.cacheclearer.bean;

import android.graphics.drawable.Drawable;

public class App {
	
	public String packageName;
	public String name;
	public Drawable icon;
	public long cacheSize;
	
}
