/*
 * Gathers storage and cache helpers for the app. fetchAppInfo and clearAllCache look up
 * PackageManager methods by reflection and pass what each binder observer reports to a small
 * callback interface, Fetchable or Callback. loadUsage reads a StatFs for a path and fills a
 * MemoryUsage whose text fields come from formatMemoryDisplayText, which relies on formatFloat for
 * two-decimal values. sort picks one of four App comparators by a SORT_TYPE constant and hands it
 * to SortUtils. addCache writes throwaway files into the internal and external cache directories.
 */
package com.fenverix.android.cacheclearer.api;

import android.app.Activity;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.util.Log;

import com.fenverix.android.cacheclearer.bean.App;
import com.fenverix.android.cacheclearer.bean.MemoryUsage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;

public class Utils {
	
	/**
	 * Receives what fetchAppInfo's observer reports: the stats object and whether the system said
	 * it succeeded.
	 */
	public static interface Fetchable {
		
		public void fetched(PackageStats pStats, boolean succeeded);
	}
	
	/**
	 * Sort type codes accepted by sort; any other value leaves the list in its current order.
	 */
	public static final int SORT_TYPE_BY_CACHE_SIZE_ASC=0;
	public static final int SORT_TYPE_BY_CACHE_SIZE_DESC=1;
	public static final int SORT_TYPE_BY_NAME_ASC=2;
	public static final int SORT_TYPE_BY_NAME_DESC=3;
	
	// getPackageSizeInfo is a hidden PackageManager API, so it is called via reflection
	public static final void fetchAppInfo(String packageName, PackageManager pm, final Fetchable fetchable){
		// These parameter types must match the target method's signature exactly, or getMethod
		// will not find it.
		Class[] valueTypes={String.class, IPackageStatsObserver.class};
		Method method=null;
		try {
			method = pm.getClass().getMethod("getPackageSizeInfo", valueTypes);
		} catch (Exception e) {}
		// The anonymous Stub passes the stats and success flag on to fetchable unchanged.
		Object[] methodArgs={packageName, new IPackageStatsObserver.Stub(){
			@Override
			public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)throws RemoteException {
				fetchable.fetched(pStats, succeeded);
			}
		}};
		try {
			method.invoke(pm, methodArgs);
		} catch (Exception e) {
			Log.d("Debug", "exception", e);
		}
	}
	
	public static final String formatMemoryDisplayText(long memory){
		// Negative sizes are treated as not yet known.
		if(memory<0){
			return "Calculating...";
		}
		long kb=1024l;
		long mb=kb*kb;
		long gb=kb*mb;
		long tb=kb*gb;
		long pb=kb*tb;
		StringBuilder buf=new StringBuilder();
		// The bounds are inclusive, so exactly 1024 prints "1024Bytes", while 1025 becomes
		// "1.00KB" (1025/1024 = 1.00098, which gives temp 100 in formatFloat).
		if(memory<=kb){
			buf.append(memory).append("Bytes");
		}
		else if(memory<=mb){
			// Example: 1536 bytes is 1.5 KB, which is formatted as "1.50KB".
			buf.append(formatFloat(((1.0f*memory)/kb))).append("KB");
		}
		else if(memory<=gb){
			buf.append(formatFloat(((1.0f*memory)/mb))).append("MB");
		}
		else if(memory<=tb){
			buf.append(formatFloat(((1.0f*memory)/gb))).append("GB");
		}
		else if(memory<=pb){
			buf.append(formatFloat(((1.0f*memory)/tb))).append("TB");
		}
		else{
			buf.append(formatFloat(((1.0f*memory)/pb))).append("PB");
		}
		return buf.toString();
	}
	
	private static final String formatFloat(float value){
		StringBuffer buf=new StringBuffer();
		// Rounds to hundredths, half up, by scaling, adding 0.5 and truncating; for example,
		// 1.0625 becomes 106.75, so temp is 106.
		int temp=(int)(value*100+0.5f);
		int head=temp/100;
		int tail=temp%100;
		buf.append(head).append(".");
		// Pads a one-digit tail so that 106 prints as "1.06", not "1.6".
		if(tail<10){
			buf.append("0").append(tail);
		}
		else{
			buf.append(tail);
		}
		return buf.toString();
	}
	
	private static final Comparator<? super App> bySizeDesc=new Comparator<App>() {
		@Override
		public int compare(App lhs, App rhs) {
			// Puts the larger cacheSize first; equal sizes compare as 0.
			return lhs.cacheSize<rhs.cacheSize?1:(lhs.cacheSize>rhs.cacheSize?-1:0);
		}
	};
	
	private static final Comparator<? super App> bySizeAsc=new Comparator<App>() {
		@Override
		public int compare(App lhs, App rhs) {
			// Puts the smaller cacheSize first; equal sizes compare as 0.
			return lhs.cacheSize>rhs.cacheSize?1:(lhs.cacheSize<rhs.cacheSize?-1:0);
		}
	};
	
	private static final Comparator<? super App> byNameDesc=new Comparator<App>() {
		@Override
		public int compare(App lhs, App rhs) {
			// The arguments are swapped to reverse String.compareTo order; the comparison is
			// case-sensitive, so uppercase letters sort before lowercase ones.
			return rhs.name.compareTo(lhs.name);
		}
	};
	
	private static final Comparator<? super App> byNameAsc=new Comparator<App>() {
		@Override
		public int compare(App lhs, App rhs) {
			return lhs.name.compareTo(rhs.name);
		}
	};

	/**
	 * type selects the comparator; an unknown type means the list is not sorted.
	 */
	public static void sort(ArrayList<App> apps, int type) {
		Comparator<? super App> c=null;
		if(type==SORT_TYPE_BY_NAME_ASC){
			c=byNameAsc;
		}
		else if(type==SORT_TYPE_BY_NAME_DESC){
			c=byNameDesc;
		}
		else if(type==SORT_TYPE_BY_CACHE_SIZE_ASC){
			c=bySizeAsc;
		}
		else if(type==SORT_TYPE_BY_CACHE_SIZE_DESC){
			c=bySizeDesc;
		}
		if(c!=null){
			SortUtils.sort(apps, c);
		}
	}
	
	/**
	 * Receives the success flag that clearAllCache's observer reports.
	 */
	public static interface Callback{
		
		public void ok(boolean succeeded);
		
	}
	
	// Requests almost the whole internal storage through the hidden freeStorageAndNotify API,
	// which makes the system drop application caches
	public static final void clearAllCache(PackageManager pm, final Callback callBack){
		Method method=null;
		Class[] valueTypes={long.class, IPackageDataObserver.class};
		try {
			// getMethod also finds the public method that the runtime class inherits from
			// PackageManager.
			method = pm.getClass().getMethod("freeStorageAndNotify", valueTypes);
		} catch (Exception e) {
			Log.d("Debug", "exception", e);
		}
		Object[] methodArgs={getInternalStorageSize()-1, new IPackageDataObserver.Stub() {
			@Override
			public void onRemoveCompleted(String packageName, boolean succeeded)
					throws RemoteException {
				// Only the success flag reaches the caller; the package name is only logged.
				callBack.ok(succeeded);
				Log.d("Debug", "ok: "+succeeded+" packageName is: "+packageName);
			}
		}};
		try {
			method.invoke(pm, methodArgs);
		} catch (Exception e) {
			Log.d("Debug", "exception", e);
		}
	}
	
	private static long getInternalStorageSize(){
		// Measures the filesystem that holds the data directory.
		File path=Environment.getDataDirectory();
		StatFs info=new StatFs(path.getPath());
		// Both values are held as long, so the product is computed in long; for example, 4096-byte
		// blocks times 1,000,000 blocks gives 4,096,000,000, which is beyond int range.
		long blockSize=info.getBlockSize();
		long blockCount=info.getBlockCount();
		return blockSize*blockCount;
	}
	
	public static final String getSDCardPath(){
		return Environment.getExternalStorageDirectory().getPath();
	}
	
	public static final String getInternalStoragePath(){
		return Environment.getDataDirectory().getAbsolutePath();
	}
	
	/**
	 * Returns the byte counts for the filesystem at path together with their display strings.
	 */
	public static final MemoryUsage loadUsage(String path){
		MemoryUsage bean=new MemoryUsage();
		StatFs statFs=new StatFs(path);
		int blockCount = statFs.getBlockCount();
		// Available blocks are the ones usable by apps, so used, taken as total minus available,
		// also counts any blocks held back from apps.
		int availableBlocks = statFs.getAvailableBlocks();
		int blockSize = statFs.getBlockSize();
		// Casting blockSize to long before multiplying keeps the product from overflowing int.
		bean.available = (availableBlocks*(long)blockSize);
		bean.total = (blockCount*(long)blockSize);
		bean.used = bean.total-bean.available;
		bean.totalText = formatMemoryDisplayText(bean.total);
		bean.availableText = formatMemoryDisplayText(bean.available);
		bean.usedText = formatMemoryDisplayText(bean.used);
		return bean;
	}
	
	public static final boolean isAPI9AndAbove(){
		int ver=0;
		try {
			// Build.VERSION.SDK is a string; if parsing fails, ver stays 0 and the method returns
			// false.
			ver=Integer.valueOf(Build.VERSION.SDK);
		} catch (Exception e) {}
		return ver>=9;
	}
	
	/**
	 * Sizes are in KB; each file gets 1024 times its size in bytes, so 0 creates an empty file.
	 */
	public static final void addCache(Activity ctx, int inKb, int exKb){
		final File interCache=ctx.getCacheDir();
		// Time-stamped names keep repeated calls from overwriting earlier files.
		File in=new File(interCache, "myInCache"+System.currentTimeMillis());
		FileOutputStream stream;
		try {
			stream = new FileOutputStream(in);
			try {
				for(int i=0; i!=1024*inKb; i++){
					// write(int) stores only the low 8 bits, so the contents cycle through bytes 0
					// to 255.
					stream.write(i);
				}
			} finally {
				// Closing in finally releases the file even when a write fails.
				stream.close();
			}
		} catch (IOException e) {
			// A failure on the internal file is logged and does not stop the external file from
			// being written.
			Log.d("Debug", "error", e);
		}
		
		final File externalCache=ctx.getExternalCacheDir();
		File out=new File(externalCache, "myOutCache"+System.currentTimeMillis());
		try {
			stream = new FileOutputStream(out);
			try {
				for(int i=0; i!=1024*exKb; i++){
					stream.write(i);
				}
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			Log.d("Debug", "error", e);
		}
	}
}
