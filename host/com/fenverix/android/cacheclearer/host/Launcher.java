/*
 * Starts the app under Robolectric, doing the host's part: it installs the apps given in -Dapps
 * (label=cache bytes, comma-separated), registers the data partition given in -Dstorage
 * (total,free bytes), starts the real Main, runs its main looper and prints what the screen shows.
 * Run: mvn -q test -Dtest=Launcher -Dapps=Maps=2048000,Camera=0 -Dstorage=16000000000,6000000000
 */
package com.fenverix.android.cacheclearer.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenverix.android.cacheclearer.Main;
import com.fenverix.android.cacheclearer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        // Without -Dapps the default is empty, and splitting an empty string gives one empty
        // entry, which the isEmpty check skips.
        for (String app : System.getProperty("apps", "").split(",")) {
            if (!app.isEmpty()) {
                // Maps=2048000 gives the label Maps and 2048000 cache bytes; an entry without '='
                // throws.
                String[] labelAndCache = app.split("=");
                Device.install(labelAndCache[0], Long.parseLong(labelAndCache[1]));
            }
        }
        // Called even when no apps are given, so the app's own package always has stats.
        Device.reportStats();
        String storage = System.getProperty("storage", "");
        // Without -Dstorage, no partition stats are registered.
        if (!storage.isEmpty()) {
            String[] totalAndFree = storage.split(",");
            Device.storage(Long.parseLong(totalAndFree[0]), Long.parseLong(totalAndFree[1]));
        }

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Runs the work Main posted while starting, such as stats callbacks, before the screen is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        for (int id : new int[] { R.id.total_text, R.id.used_text, R.id.cache_text, R.id.free_text }) {
            System.out.println(text(main.findViewById(id), id));
        }
        ListView list = main.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView builds each row afresh, including rows that would be off screen.
            View row = adapter.getView(i, null, list);
            System.out.println(text(row, R.id.name) + " | " + text(row, R.id.cache_size));
        }
        View description = main.findViewById(R.id.description);
        // The description is printed only while it is shown.
        if (description.getVisibility() == View.VISIBLE) {
            System.out.println(text(description, R.id.description));
        }
    }

    private static String text(View view, int id) {
        // Line breaks become spaces so that each value prints on one line; the two-line Used value
        // prints as Used :  9.31GB.
        return ((TextView) view.findViewById(id)).getText().toString().replace("\n", " ");
    }
}
