/*
 * Stands in for the device under Robolectric, for the launcher and the tests: it installs apps
 * with their package stats, registers the data partition, and, as a shadow of the package
 * manager, frees storage by emptying every installed app's cache before it tells the observer.
 */
package com.fenverix.android.cacheclearer.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

/**
 * Robolectric's shadow of ApplicationPackageManager, which is not in the public SDK, hence
 * isInAndroidSdk false. The static helpers below need no instance, since they act on shared
 * package-manager shadow state.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class Device extends ShadowApplicationPackageManager {

    /**
     * Installs an app under the given label with the given cache, and returns its package name.
     */
    public static String install(String label, long cacheSize) {
        PackageInfo info = new PackageInfo();
        // A label maps to a fixed package name, so Maps gives com.example.maps. Installing the
        // same label again addresses the same package, which the tests use to change its cache.
        info.packageName = "com.example." + label.toLowerCase(Locale.ROOT);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        PackageStats stats = new PackageStats(info.packageName);
        stats.cacheSize = cacheSize;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
        // Runs after each install so that the app's own package has stats too, not only the apps
        // added here.
        reportStats();
        return info.packageName;
    }

    /**
     * Gives every installed package that has no stats yet, the app itself among them, stats with
     * no cache, as a device reports stats for all of them.
     */
    public static void reportStats() {
        for (PackageInfo p : RuntimeEnvironment.getApplication().getPackageManager().getInstalledPackages(0)) {
            // putIfAbsent keeps stats that already exist, so an installed app's cache is not reset
            // to zero.
            packageStats().putIfAbsent(p.packageName, new PackageStats(p.packageName));
        }
    }

    /**
     * Registers the data partition's total and free bytes.
     */
    public static void storage(long total, long free) {
        // Byte counts become whole blocks, rounded down. The free count fills both the free and
        // the available blocks on the next line.
        int blocks = (int) (free / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (total / ShadowStatFs.BLOCK_SIZE), blocks, blocks);
    }

    /**
     * PackageManager's two-argument form, which the app calls and Robolectric shadows there.
     */
    @Override
    protected void freeStorageAndNotify(long freeStorageSize, final IPackageDataObserver observer) {
        // Every known package's cache is zeroed, whatever freeStorageSize asks for, so the next
        // stats read finds no cache anywhere.
        for (PackageStats stats : packageStats().values()) {
            stats.cacheSize = 0;
        }
        // The observer is posted to the main looper, so it runs only when a test idles that
        // looper, after this call has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reports success with no package name.
                    observer.onRemoveCompleted(null, true);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, PackageStats> packageStats() {
        try {
            // Reads ShadowPackageManager's private static stats map by reflection. The live map is
            // returned, so writes to it change the stats the package manager reports.
            Field field = ShadowPackageManager.class.getDeclaredField("packageStatsMap");
            field.setAccessible(true);
            return (Map<String, PackageStats>) field.get(null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails at once rather than leaving the stats unchanged.
            throw new IllegalStateException(e);
        }
    }
}
