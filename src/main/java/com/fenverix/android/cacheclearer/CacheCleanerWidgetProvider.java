/*
 * Drives a home-screen widget that shows the total cache size of installed apps, with a refresh
 * button and a button that opens Main. onUpdate and a refresh tap both reach reset(), which
 * rebuilds the RemoteViews and their click intents. A cacheSize of -1 sends reset() to fetchCache,
 * which queries every installed package through Utils.fetchAppInfo and writes the sum once the
 * last callback arrives. Any other value, such as the one Main passes through updateState from
 * onDestroy, is shown at once. The widget id travels in the "widget_id" extra, with -1 standing
 * for none.
 */
package com.fenverix.android.cacheclearer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Handler;
import android.widget.RemoteViews;

import com.fenverix.android.cacheclearer.api.Utils;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CacheCleanerWidgetProvider extends AppWidgetProvider {

    /**
     * Action of the refresh broadcast; the PendingIntent built in reset() and the check in
     * onReceive() must use the same string.
     */
    private final static String CLEAR_REFRESH = "com.fenverix.android.memorycleaner.refresh";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        // An intent without the widget_id extra yields -1 and is passed only to the superclass,
        // which dispatches the standard widget broadcasts such as the one behind onUpdate.
        int widgetId = intent.getIntExtra("widget_id", -1);
        if (widgetId == -1)
            super.onReceive(ctx, intent);
        else {

            if (action.equals(CLEAR_REFRESH)) {
                // -1 makes reset() fetch the cache size again instead of showing a given value.
                CacheCleanerWidgetProvider.updateState(ctx, widgetId, -1);
            }

            super.onReceive(ctx, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            // Each id is rebuilt and fetched on its own, so several widgets mean one full package
            // scan each.
            reset(context, appWidgetManager, id, -1);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public final static void updateState(Context ctx, int widgetId, long cacheSize) {

        // A widgetId of -1 means no widget is behind the call, so nothing is updated.
        if (widgetId == -1)
            return;

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
        CacheCleanerWidgetProvider.reset(ctx, appWidgetManager, widgetId, cacheSize);

    }

    // a cacheSize of -1 means the cache size is fetched again
    private static void reset(Context context, AppWidgetManager appWidgetManager, int widgetId, long cacheSize) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        // The widget id rides along as an extra so onReceive() and Main know which widget to
        // update; it is also the request code, so each widget keeps its own PendingIntents.
        Intent intentRefresh = new Intent(context, CacheCleanerWidgetProvider.class);
        intentRefresh.setAction(CLEAR_REFRESH);
        intentRefresh.putExtra("widget_id", widgetId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId, intentRefresh,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.widget_refresh, pendingIntent);

        Intent intentOpen = new Intent(context, Main.class);
        intentOpen.putExtra("widget_id", widgetId);
        PendingIntent pendingIntentOpen = PendingIntent.getActivity(context, widgetId, intentOpen, 0);
        rv.setOnClickPendingIntent(R.id.widget_clear_all, pendingIntentOpen);

        if (cacheSize == -1)
            fetchCache(context, appWidgetManager, rv, widgetId);
        else {
            rv.setTextViewText(R.id.widget_cache_text, "Cache：" + Utils.formatMemoryDisplayText(cacheSize));
            // A known size is written and pushed to the widget in one step, with no package scan.
            appWidgetManager.updateAppWidget(widgetId, rv);
        }
    }

    final private static void fetchCache(Context context, final AppWidgetManager appWidgetManager, final RemoteViews rv,
            final int widgetId) {

        // Shows the text formatMemoryDisplayText gives for -1 straight away, so the widget already
        // has its buttons wired while the per-package fetches run.
        rv.setTextViewText(R.id.widget_cache_text, "Cache：" + Utils.formatMemoryDisplayText(-1));
        appWidgetManager.updateAppWidget(widgetId, rv);

        final PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        // new Handler() binds to the calling thread's Looper, so that thread must have one; the
        // final text is posted to it.
        final Handler handler = new Handler();

        // A one-element array lets the anonymous callbacks add to a variable that is captured as
        // final.
        final long[] totalCacheSize = new long[1];

        final int size = packages.size();
        // Starts at the package count and drops by one per callback; with zero packages no
        // callback runs and the placeholder text stays.
        final AtomicInteger pending = new AtomicInteger(size);
        for (int i = 0; i != size; ++i) {

            PackageInfo p = packages.get(i);

            Utils.Fetchable fetchable = new Utils.Fetchable() {

                @Override
                public void fetched(PackageStats stats, boolean succeed) {
                    // Every callback adds stats.cacheSize to the total, whatever the succeed flag
                    // is.
                    totalCacheSize[0] += stats.cacheSize;

                    // Only the callback that arrives last, in whatever order, writes the total.
                    final boolean isLastOne = pending.decrementAndGet() == 0;

                    if (isLastOne) {
                        // The total is written 500 ms after the last callback, through a
                        // Handler made on the calling thread.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rv.setTextViewText(R.id.widget_cache_text,
                                        "Cache：" + Utils.formatMemoryDisplayText(totalCacheSize[0]));

                                appWidgetManager.updateAppWidget(widgetId, rv);
                            }
                        }, 500);

                    }
                }

            };

            Utils.fetchAppInfo(p.packageName, pm, fetchable);
        }
    }
}
