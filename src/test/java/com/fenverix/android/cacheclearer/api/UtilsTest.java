/*
 * Checks that Utils.sort by size descending puts larger caches first and keeps input order between
 * equal sizes. B and C (both 5) stay B before C, and A and E (both 0) stay A before E, giving
 * DBCAE.
 */
package com.fenverix.android.cacheclearer.api;

import static org.junit.Assert.assertEquals;

import com.fenverix.android.cacheclearer.bean.App;

import org.junit.Test;

import java.util.ArrayList;

public class UtilsTest {

    @Test
    public void sizeSortPutsLargerFirstAndKeepsEqualSizesInOrder() {
        ArrayList<App> apps = new ArrayList<App>();
        for (String nameAndSize : new String[] { "A=0", "B=5", "C=5", "D=9", "E=0" }) {
            App app = new App();
            app.name = nameAndSize.substring(0, 1);
            app.cacheSize = Long.parseLong(nameAndSize.substring(2));
            apps.add(app);
        }

        Utils.sort(apps, Utils.SORT_TYPE_BY_CACHE_SIZE_DESC);

        StringBuilder order = new StringBuilder();
        for (App app : apps) {
            order.append(app.name);
        }
        assertEquals("DBCAE", order.toString());
    }
}
