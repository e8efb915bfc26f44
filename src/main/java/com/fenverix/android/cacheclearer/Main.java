/*
 * Main screen: it lists installed apps that have a cache, shows internal storage bars and the
 * total cache, and offers a button that clears all caches. loading() starts one asynchronous stats
 * query per package through Utils.fetchAppInfo. Each callback posts to the UI handler, which adds
 * apps with a positive cache to apps, re-sorts them in the saved order and refreshes the adapter;
 * the last callback hides the busy spinner and sets the clear button. A tap opens the app's
 * details settings, a long tap offers uninstall or details, and check() drops the row on return if
 * the package is gone. When the activity was opened from the widget, onDestroy sends the current
 * total back to it.
 */
package com.fenverix.android.cacheclearer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenverix.android.cacheclearer.api.Utils;
import com.fenverix.android.cacheclearer.bean.App;
import com.fenverix.android.cacheclearer.bean.MemoryUsage;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Main extends Activity {

    /**
     * Shared by the uninstall and details launches; onActivityResult runs check() after either
     * one.
     */
    private static final int REQUEST_CODE = 1203071202;
    /**
     * Indexes 0 and 1 are matched in showOptionDialog.
     */
    private static final CharSequence[] OPTIONS = { "Uninstall", "Details" };

    private ProgressBar storageBar, busy;
    private TextView totalText, usedText, freeText, cacheText, description;
    private AppListAdapter adapter;

    private View clearAll;

    /**
     * The list the adapter shows; loading() and clearAll() replace it with a new object instead of
     * clearing it, which posted callbacks rely on.
     */
    private ArrayList<App> apps;
    private AdView adView;

    /**
     * Created with the activity on its main thread; fetch and clear callbacks post their view
     * updates here.
     */
    Handler handler = new Handler();

    /**
     * Id of the launching widget, or -1 when the intent carried none.
     */
    private int widgetId;

    /**
     * Row index of the last app sent to uninstall or details; -1 until one is picked.
     */
    private int curPosition = -1;

    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();

        if (widgetId != -1)
            CacheCleanerWidgetProvider.updateState(this, widgetId, calTotalCacheSize());

        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        // init() must come first, because loading() uses the views, the adapter and the busy bar
        // that it looks up.
        init();
        loading();
        addAd();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE) {
            check();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_refresh:
            loading();
            break;
        case R.id.menu_sort:
            showSortByDialog();
            break;
        case R.id.menu_settings:
            showSettings();
            break;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    private void showSettings() {

        final String[] items = new String[] { "Auto Close after Clean", "Auto-rotate screen" };

        // Checked states in the same order as items; both default to off when unset.
        boolean[] choices = new boolean[2];
        choices[0] = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_close", false);
        choices[1] = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_rotate_screen", false);

        DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Main.this);
                // whichButton is the index into items.
                if (whichButton == 0) {
                    prefs.edit().putBoolean("auto_close", isChecked).commit();
                } else if (whichButton == 1) {
                    prefs.edit().putBoolean("auto_rotate_screen", isChecked).commit();

                    // Applied at once as well as saved, just as init() applies it on start.
                    if (isChecked)
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    else
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

            }
        };

        new AlertDialog.Builder(this).setMultiChoiceItems(items, choices, listener)
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /*
                         * User clicked Close button.
                         */
                    }
                }).create().show();
    }

    private void showOptionDialog(final App app, final int position) {

        new AlertDialog.Builder(this).setItems(OPTIONS, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which indexes OPTIONS: 0 uninstalls, 1 shows details.
                if (which == 0) {
                    uninstall(app, position);
                } else if (which == 1) {
                    showDetails(app, position);
                }
            }
        }).create().show();
    }

    // removes the last selected app from the list if it is no longer installed
    private void check() {
        // Does nothing when no row was picked or the index lies past the end of the current list.
        if (curPosition < 0 || curPosition >= apps.size())
            return;

        String packageName = apps.get(curPosition).packageName;
        if (isUninstalled(packageName)) {
            apps.remove(curPosition);
            adapter.refresh(apps);
        }
    }

    private boolean isUninstalled(String packageName) {
        PackageManager pm = getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(0);
        // Starts as true and flips only on a match, so a package missing from the installed list
        // counts as uninstalled.
        boolean uninstalled = true;
        for (PackageInfo pack : packs) {
            if (pack.applicationInfo.packageName.equals(packageName)) {
                uninstalled = false;
                break;
            }
        }

        return uninstalled;
    }

    private void uninstall(final App app, final int position) {

        // Stored so that check() can find the row when the uninstall screen returns.
        curPosition = position;

        Uri packageURI = Uri.parse("package:" + app.packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        startActivityForResult(uninstallIntent, REQUEST_CODE);
    }

    private void showDetails(final App app, final int position) {

        curPosition = position;

        String packageName = app.packageName;
        Intent intent = new Intent();

        // From API 9 the public app-details settings action takes a package: URI.
        if (Utils.isAPI9AndAbove()) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
        } else {
            // older platforms open the settings' app details screen directly
            intent.setAction("android.intent.action.VIEW");
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", packageName);

            intent.putExtra("pkg", packageName);
        }
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void loadMemoryData() {
        MemoryUsage usage = Utils.loadUsage(Utils.getInternalStoragePath());

        // Scaled down by 1024 so the values fit ProgressBar's int range; e.g. 17,179,869,184
        // becomes 16,777,216.
        int total = (int) (usage.total / 1024L);
        int used = (int) (usage.used / 1024L);

        storageBar.setMax(total);
        storageBar.setProgress(used);
        // Secondary progress keeps the full used amount, while loading() lowers the primary one by
        // the cache total, so the gap between the two shows the cache.
        storageBar.setSecondaryProgress(used);

        totalText.setText("Internal Storage : " + usage.totalText);
        usedText.setText("Used : \n" + usage.usedText);
        freeText.setText("Free : \n" + usage.availableText);
    }

    private void loading() {

        busy.setVisibility(View.VISIBLE);

        clearAll.setEnabled(false);
        // A fresh object rather than a cleared list, so each pass has its own identity for the
        // list != apps checks.
        apps = new ArrayList<App>();
        // Callbacks of an earlier pass find another list in apps and change nothing.
        final ArrayList<App> list = apps;

        adapter.refresh(apps);
        // The list is empty here, so calTotalCacheSize() returns 0 and the text shows zero.
        cacheText.setText("Cache : \n" + Utils.formatMemoryDisplayText(calTotalCacheSize()));
        description.setText("Loading! Please Wait...");
        // The message is set but hidden; it appears only if the pass ends with no cache.
        description.setVisibility(View.INVISIBLE);

        loadMemoryData();

        final PackageManager pm = getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        int size = packages.size();
        // The callback that brings this to 0 is the last; with zero packages no callback runs and
        // the spinner stays visible.
        final AtomicInteger pending = new AtomicInteger(size);
        for (int i = 0; i != size; ++i) {

            // Declared final so each callback captures its own package.
            final PackageInfo p = packages.get(i);

            Utils.Fetchable fetchable = new Utils.Fetchable() {

                @Override
                public void fetched(PackageStats stats, boolean succeed) {
                    // The callback that arrives last, in whatever order, ends the pass.
                    final boolean isLastOne = pending.decrementAndGet() == 0;

                    // Apps with a zero or negative cache stay out of the list; among those
                    // callbacks only the last one does any work.
                    if (stats.cacheSize <= 0) {
                        if (isLastOne) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Skipped when a newer loading() or clearAll() has replaced
                                    // apps since this pass began.
                                    if (list != apps)
                                        return;
                                    busy.setVisibility(View.INVISIBLE);

                                    if (calTotalCacheSize() <= 0) {
                                        description.setText("No any Cache Found!");
                                        description.setVisibility(View.VISIBLE);

                                        clearAll.setEnabled(false);
                                    } else {
                                        clearAll.setEnabled(true);
                                    }
                                }
                            });
                        }
                        return;
                    }

                    // Copied into a final local for the posted Runnable.
                    final long size = stats.cacheSize;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (list != apps)
                                return;

                            App app = new App();
                            app.cacheSize = size;
                            // Label and icon are loaded on the UI thread, one app per post.
                            app.name = p.applicationInfo.loadLabel(pm).toString();
                            app.icon = p.applicationInfo.loadIcon(pm);
                            app.packageName = p.packageName;
                            apps.add(app);

                            // The list is re-sorted on each insert with the saved order, largest
                            // cache first by default, so it stays sorted while filling.
                            int sortId = PreferenceManager.getDefaultSharedPreferences(Main.this).getInt("sort_by", Utils.SORT_TYPE_BY_CACHE_SIZE_DESC);
                            Utils.sort(apps, sortId);

                            adapter.refresh(apps);

                            // Primary progress is used minus total cache in the bar's units; e.g.
                            // secondary 8,000,000 and cache 204,800,000 gives 8,000,000 − 200,000
                            // = 7,800,000.
                            storageBar.setProgress(storageBar.getSecondaryProgress() - (int) (calTotalCacheSize() / 1024L));

                            cacheText.setText("Cache : \n" + Utils.formatMemoryDisplayText(calTotalCacheSize()));

                            // Ends the pass when the last callback brought a cache; the branch
                            // above covers the case where it did not.
                            if (isLastOne) {
                                busy.setVisibility(View.INVISIBLE);

                                clearAll.setEnabled(true);

                            }
                        }
                    });

                }

            };

            Utils.fetchAppInfo(p.packageName, pm, fetchable);
        }

    }

    /**
     * Sums cacheSize over apps, giving 0 for a null or empty list.
     */
    private long calTotalCacheSize() {
        long ret = 0;

        if (apps == null || apps.size() == 0)
            return ret;

        for (App app : apps) {
            ret += app.cacheSize;
        }
        return ret;
    }

    private void init() {
        Intent intent = getIntent();
        // -1 when the activity was not launched from the widget.
        widgetId = intent.getIntExtra("widget_id", -1);

        // Portrait is the default when the preference is unset.
        boolean autoRotate = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_rotate_screen", false);
        if (autoRotate)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        storageBar = (ProgressBar) findViewById(R.id.memory_usage_bar);
        totalText = (TextView) findViewById(R.id.total_text);
        usedText = (TextView) findViewById(R.id.used_text);
        cacheText = (TextView) findViewById(R.id.cache_text);
        freeText = (TextView) findViewById(R.id.free_text);
        description = (TextView) findViewById(R.id.description);
        busy = (ProgressBar) findViewById(R.id.busy);

        clearAll = findViewById(R.id.clear);
        clearAll.setOnClickListener(onClickListener);

        ListView list = (ListView) findViewById(R.id.list);
        adapter = new AppListAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(onItemClickListener);
        list.setOnItemLongClickListener(onItemLongClickListener);
    }

    private void addAd() {
        adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        LinearLayout holder = (LinearLayout) findViewById(R.id.id_hold);
        holder.addView(adView);

        adView.loadAd(new AdRequest());
    }

    private void clearAll() {

        // Read once when the clear starts; the callback uses the value captured here.
        boolean autoClose = PreferenceManager.getDefaultSharedPreferences(Main.this).getBoolean("auto_close", false);

        // Measured before the clear because the list is emptied afterwards; it is shown as both
        // the cleaned and the recovered amount.
        final String size = Utils.formatMemoryDisplayText(calTotalCacheSize());
        Utils.Callback callBack = new Utils.Callback() {

            @Override
            public void ok(boolean succeeded) {

                // The views are updated through handler, on the thread that created the activity.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        loadMemoryData();
                        // The new empty list also makes callbacks still pending from loading()
                        // drop their results.
                        apps = new ArrayList<App>();
                        adapter.refresh(apps);
                        cacheText.setText("Cache : \n" + Utils.formatMemoryDisplayText(0));
                        description.setText("Cache Cleaned: " + size + "\nSpace Recovered: " + size + "\nNo more Cache Found");
                        description.setVisibility(View.VISIBLE);
                        busy.setVisibility(View.INVISIBLE);

                        // When auto_close is on, the activity finishes, and onDestroy then sends
                        // the emptied total, 0, to any widget.
                        if (autoClose) {
                            Main.this.finish();
                        }

                    }
                });

            }

        };

        busy.setVisibility(View.VISIBLE);
        // The button stays disabled after the clear; only a later loading() pass enables it again.
        clearAll.setEnabled(false);
        Utils.clearAllCache(getPackageManager(), callBack);
        
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes apps, which the adapter shows in the same order.
            final App app = apps.get(position);
            showDetails(app, position);

        }
    };

    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final App app = apps.get(position);

            showOptionDialog(app, position);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            clearAll();
        }
    };

    private final void showSortByDialog() {

        final String[] items = new String[] { "By Cache Size", "By Name" };

        // An unset preference defaults to cache size, largest first.
        int sortId = PreferenceManager.getDefaultSharedPreferences(this).getInt("sort_by", Utils.SORT_TYPE_BY_CACHE_SIZE_DESC);

        // idx is the checked row: 0 for either cache order, 1 for either name order, and -1, with
        // no row checked, for any other id.
        int idx = -1;
        if (sortId == Utils.SORT_TYPE_BY_CACHE_SIZE_ASC || sortId == Utils.SORT_TYPE_BY_CACHE_SIZE_DESC) {
            idx = 0;
        } else if (sortId == Utils.SORT_TYPE_BY_NAME_ASC || sortId == Utils.SORT_TYPE_BY_NAME_DESC) {
            idx = 1;
        }

        final int settingIndex = idx;
        final int oldSortId = sortId;

        DialogInterface.OnClickListener singleListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Picking the other option starts with largest cache first or names from A.
                int sortId = Utils.SORT_TYPE_BY_CACHE_SIZE_ASC;
                // choosing the current option again reverses the order
                if (whichButton == settingIndex) {
                    // E.g. with SORT_TYPE_BY_CACHE_SIZE_DESC saved, tapping row 0 gives
                    // settingIndex 0, so the order flips to _ASC; tapping row 1 gives
                    // SORT_TYPE_BY_NAME_ASC.
                    if (whichButton == 0 && oldSortId == Utils.SORT_TYPE_BY_CACHE_SIZE_ASC) {
                        sortId = Utils.SORT_TYPE_BY_CACHE_SIZE_DESC;
                    } else if (whichButton == 0 && oldSortId == Utils.SORT_TYPE_BY_CACHE_SIZE_DESC) {
                        sortId = Utils.SORT_TYPE_BY_CACHE_SIZE_ASC;
                    } else if (whichButton == 1 && oldSortId == Utils.SORT_TYPE_BY_NAME_ASC) {
                        sortId = Utils.SORT_TYPE_BY_NAME_DESC;
                    } else if (whichButton == 1 && oldSortId == Utils.SORT_TYPE_BY_NAME_DESC) {
                        sortId = Utils.SORT_TYPE_BY_NAME_ASC;
                    }

                } else {
                    if (whichButton == 0)
                        sortId = Utils.SORT_TYPE_BY_CACHE_SIZE_DESC;
                    else if (whichButton == 1)
                        sortId = Utils.SORT_TYPE_BY_NAME_ASC;
                }
                /* User clicked on a radio button */
                Utils.sort(apps, sortId);
                // refresh() redraws the same list object that was just sorted; the chosen order is
                // saved for later loads.
                adapter.refresh();

                PreferenceManager.getDefaultSharedPreferences(Main.this).edit().putInt("sort_by", sortId).commit();

                dialog.dismiss();

            }
        };

        new AlertDialog.Builder(this).setSingleChoiceItems(items, settingIndex, singleListener).create().show();
    }

}
