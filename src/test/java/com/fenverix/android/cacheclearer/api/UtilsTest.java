package com.fenverix.android.cacheclearer.api;

import static org.junit.Assert.assertEquals;

import com.fenverix.android.cacheclearer.bean.App;

import org.junit.Test;

import java.util.ArrayList;

public class UtilsTest {

    @Test
    public void sizeSortTakesComparatorsThatNeverReturnZero() {
        // 32 alternating sizes make Collections.sort throw on this comparator.
        ArrayList<App> apps = new ArrayList<App>();
        for (int i = 0; i < 32; i++) {
            App app = new App();
            app.cacheSize = i % 2;
            apps.add(app);
        }

        Utils.sort(apps, Utils.SORT_TYPE_BY_CACHE_SIZE_DESC);

        for (int i = 0; i < 32; i++) {
            assertEquals(i < 16 ? 1 : 0, apps.get(i).cacheSize);
        }
    }
}
