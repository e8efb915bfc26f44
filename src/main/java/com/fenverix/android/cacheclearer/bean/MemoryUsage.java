/*
 * Holds byte counts for one storage volume and their formatted display strings.
 */
package com.fenverix.android.cacheclearer.bean;

public class MemoryUsage {

	public long total;
	public long available;
	public long used;
	public String totalText;
	public String availableText;
	public String usedText;
	
}
