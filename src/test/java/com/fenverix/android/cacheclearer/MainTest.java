/*
 * Drives the Main activity under Robolectric against the Device shadow. Each test installs apps
 * with cache sizes, starts Main, and idles the main looper so that posted stats and callbacks run.
 * It then reads the list rows, the storage texts and the dialogs. The expected strings pin the
 * app's number formatting in units of 1024, its sort orders, and how its settings act on the
 * activity. Preferences are always written with setPref before start(), since start() builds a
 * fresh Main.
 */
package com.fenverix.android.cacheclearer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenverix.android.cacheclearer.host.Device;
import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Before
    public void device() {
        // Both figures are whole 4096-byte blocks (3906250 and 1464844), so nothing is rounded.
        // Used is therefore 16000000000 − 6000001024 = 9999998976 bytes, the figure the
        // progress-bar checks rely on.
        Device.storage(16000000000L, 6000001024L);
    }

    private static Main start() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Idling here lets the stats results and any other posted work land before a test reads
        // the screen.
        idle();
        return main;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Main main, int id) {
        return text(main.findViewById(id), id);
    }

    /**
     * Each row becomes name|cache text. getView with a null convertView builds every row, not only
     * those on screen.
     */
    private static List<String> rows(Main main) {
        ListView list = main.findViewById(R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.name) + "|" + text(row, R.id.cache_size));
        }
        return rows;
    }

    private static void setPref(String key, boolean value) {
        // commit writes synchronously, so a Main started afterwards sees the value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    @Test
    public void opensWithStorageAndTheAppsThatHoldCache() {
        Device.install("Maps", 2048000);
        Device.install("Camera", 0);
        Device.install("Notes", 3500);
        Main main = start();

        // Camera, with no cache, is left out. 2048000 / 1024 / 1024 = 1.953 gives 1.95MB, and 3500
        // / 1024 = 3.418 gives 3.42KB.
        assertEquals(Arrays.asList("Maps|Cache  \n1.95MB", "Notes|Cache  \n3.42KB"), rows(main));
        // 16000000000 / 1024³ = 14.90. Likewise, used 9999998976 gives 9.31GB, free 6000001024
        // gives 5.59GB, and the cache total 2051500 gives 1.96MB.
        assertEquals("Internal Storage : 14.90GB", text(main, R.id.total_text));
        assertEquals("Used : \n9.31GB", text(main, R.id.used_text));
        assertEquals("Free : \n5.59GB", text(main, R.id.free_text));
        assertEquals("Cache : \n1.96MB", text(main, R.id.cache_text));
        ProgressBar bar = main.findViewById(R.id.memory_usage_bar);
        // The bar counts whole KB. Max is 15625000, the secondary progress is used space
        // (9765624), and the progress is used minus the cache (9765624 − 2003 = 9763621).
        assertEquals(16000000000L / 1024, bar.getMax());
        assertEquals(9999998976L / 1024, bar.getSecondaryProgress());
        assertEquals(9999998976L / 1024 - 2051500 / 1024, bar.getProgress());
        assertTrue(((LinearLayout) main.findViewById(R.id.id_hold)).getChildAt(0) instanceof AdView);
        assertTrue(main.findViewById(R.id.clear).isEnabled());
    }

    @Test
    public void clearEmptiesTheCacheAndRefreshFindsNone() {
        Device.install("Maps", 2048000);
        Device.install("Notes", 3500);
        Main main = start();

        View clear = main.findViewById(R.id.clear);
        assertTrue(clear.isEnabled());
        clear.performClick();
        // The click reaches Device.freeStorageAndNotify, whose observer is only posted; idling
        // runs it and the refresh that follows.
        idle();

        assertTrue(rows(main).isEmpty());
        assertEquals("Cache : \n0Bytes", text(main, R.id.cache_text));
        // Both lines show the 2051500 bytes that were cleared.
        assertEquals("Cache Cleaned: 1.96MB\nSpace Recovered: 1.96MB\nNo more Cache Found",
                text(main, R.id.description));
        // auto_close was never set, so cleaning leaves Main open.
        assertFalse(main.isFinishing());

        // After cleaning, a refresh finds every cache at zero. It shows the no-cache message and
        // disables the clear button.
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        idle();
        assertTrue(rows(main).isEmpty());
        assertEquals("No any Cache Found!", text(main, R.id.description));
        assertEquals(View.VISIBLE, main.findViewById(R.id.description).getVisibility());
        assertFalse(main.findViewById(R.id.clear).isEnabled());
    }

    @Test
    public void clearWithAutoCloseFinishes() {
        setPref("auto_close", true);
        Device.install("Maps", 2048000);
        Main main = start();

        main.findViewById(R.id.clear).performClick();
        idle();

        assertTrue(main.isFinishing());
    }

    @Test
    public void refreshListsTheNewFigures() {
        Device.install("Maps", 2048000);
        Main main = start();

        // Reinstalling Maps replaces its stats with 4096 bytes. The new total is 4096 + 3500 =
        // 7596, which shows as 7.42KB.
        Device.install("Maps", 4096);
        Device.install("Notes", 3500);
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        idle();

        assertEquals(Arrays.asList("Maps|Cache  \n4.00KB", "Notes|Cache  \n3.42KB"), rows(main));
        assertEquals("Cache : \n7.42KB", text(main, R.id.cache_text));
    }

    @Test
    public void sortDialogOrdersByNameAndSizeAndIsKept() {
        Device.install("Beta", 1000);
        Device.install("Alpha", 3000);
        Device.install("Gamma", 2000);
        Main main = start();

        // Item 1 sorts by name ascending, and choosing it again reverses the order; the choice is
        // saved as sort_by 3. Item 0 sorts by cache size, largest first: Alpha 3000, Gamma 2000,
        // Beta 1000.
        sortBy(main, 1);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), names(main));
        sortBy(main, 1);
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), names(main));
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(main).getInt("sort_by", -1));
        // A second Main reads the saved sort_by and opens in the reversed name order.
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), names(start()));

        sortBy(main, 0);
        assertEquals(Arrays.asList("Alpha", "Gamma", "Beta"), names(main));
    }

    private static void sortBy(Main main, int item) {
        shadowOf(main).clickMenuItem(R.id.menu_sort);
        idle();
        // No idle follows the item click, so the names read next prove the list is reordered
        // within the click itself.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static List<String> names(Main main) {
        List<String> names = new ArrayList<String>();
        for (String row : rows(main)) {
            names.add(row.substring(0, row.indexOf('|')));
        }
        return names;
    }

    @Test
    public void settingsShowAndSaveTheChoices() {
        setPref("auto_close", true);
        Main main = start();
        // auto_rotate_screen is unset, so Main locks to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());

        shadowOf(main).clickMenuItem(R.id.menu_settings);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Auto Close after Clean", shadowOf(dialog).getItems()[0].toString());
        assertEquals("Auto-rotate screen", shadowOf(dialog).getItems()[1].toString());
        // The checked items mirror the stored preferences: auto_close on, auto-rotate off.
        assertTrue(dialog.getListView().isItemChecked(0));
        assertFalse(dialog.getListView().isItemChecked(1));

        // Turning auto-rotate on unlocks the orientation at once, and a newly started Main starts
        // unlocked too.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, start().getRequestedOrientation());
        // Unticks auto_close, which is then stored as false.
        shadowOf(dialog).clickOnItem(0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("auto_close", true));
        // A second click on item 1 turns auto-rotate off again and restores portrait.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("auto_rotate_screen", true));
    }

    @Test
    public void rowClickOpensDetailsAndKeepsAnInstalledApp() {
        Device.install("Maps", 2048000);
        Main main = start();
        ListView list = main.findViewById(R.id.list);

        // A plain row tap opens the app's details screen for a result. The package is still
        // installed when the result comes back, so its row stays.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        ShadowActivity.IntentForResult details = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());
        assertEquals("package:com.example.maps", details.intent.getDataString());
        shadowOf(main).receiveResult(details.intent, Activity.RESULT_OK, null);
        assertEquals(1, rows(main).size());
    }

    @Test
    public void longPressOffersUninstallAndDropsTheRemovedApp() {
        String maps = Device.install("Maps", 2048000);
        Device.install("Notes", 3500);
        Main main = start();
        ListView list = main.findViewById(R.id.list);

        // The long press is consumed and shows a dialog instead of starting an activity.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Uninstall", "Details"), Arrays.asList(shadowOf(dialog).getItems()));
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(dialog).clickOnItem(0);
        ShadowActivity.IntentForResult uninstall = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DELETE, uninstall.intent.getAction());
        assertEquals("package:" + maps, uninstall.intent.getDataString());

        // The package is removed before the result arrives, so the refreshed list keeps only
        // Notes.
        shadowOf(main.getPackageManager()).removePackage(maps);
        shadowOf(main).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("Notes"), names(main));
    }
}
